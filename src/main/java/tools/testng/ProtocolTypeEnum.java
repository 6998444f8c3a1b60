/*
 * Lists two protocol kinds, HTTP and Thrift, each with a label.
 */
package tools.testng;

public enum ProtocolTypeEnum {
    HTTP("Http"),
    THRIFT("Thrift");

    private String desc;

    ProtocolTypeEnum(String desc) {
        this.desc = desc;
    }
}
