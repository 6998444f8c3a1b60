/*
 * Holds one versioned test-case record as a plain mutable bean, with one accessor pair per field
 * and no checks. Unlike the boxed id, version is a primitive int, so a fresh instance reports
 * version 0 rather than null. The protocol type uses the same ProtocolTypeEnum as Statistic.
 */
package tools.testng;

/**
 * 一条带版本号的测试用例记录（表 testng_case 的一行），由TestngListener维护。
 */
public class TestCase {
    private Integer id;
    private String projectName;
    /**
     * Kept exactly as set. The bean does not derive it from testClass or testMethod, so callers
     * must keep them consistent.
     */
    private String psmKey;
    private String testClass;
    private String testMethod;
    /**
     * Because 0 is also the default, a version of 0 cannot show whether a version was ever set.
     */
    private int version;
    private String testDesc;
    private ProtocolTypeEnum protocolType;
    private String interName;

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getProjectName() {
        return projectName;
    }

    public void setProjectName(String projectName) {
        this.projectName = projectName;
    }

    public String getPsmKey() {
        return psmKey;
    }

    public void setPsmKey(String psmKey) {
        this.psmKey = psmKey;
    }

    public String getTestClass() {
        return testClass;
    }

    public void setTestClass(String testClass) {
        this.testClass = testClass;
    }

    public String getTestMethod() {
        return testMethod;
    }

    public void setTestMethod(String testMethod) {
        this.testMethod = testMethod;
    }

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public String getTestDesc() {
        return testDesc;
    }

    public void setTestDesc(String testDesc) {
        this.testDesc = testDesc;
    }

    public ProtocolTypeEnum getProtocolType() {
        return protocolType;
    }

    public void setProtocolType(ProtocolTypeEnum protocolType) {
        this.protocolType = protocolType;
    }

    public String getInterName() {
        return interName;
    }

    public void setInterName(String interName) {
        this.interName = interName;
    }
}
