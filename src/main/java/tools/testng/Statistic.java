/*
 * Holds one test-run result as a plain mutable bean. Each field is set and read through its own
 * accessor with no checks or conversions, so whatever the writer stores, null included, comes back
 * unchanged. Apart from the boxed id and the protocol enum, every value is kept as text: the
 * duration and the start and finish times too. Their format is therefore fixed by the code that
 * fills them, not by this class.
 */
package tools.testng;

/**
 * 一条测试执行记录（表 testng_statistic 的一行），由TestngListener在每轮测试结束时写入。
 */
public class Statistic {
    /**
     * Boxed, so the id stays null until it is set, whereas an int field would default to zero.
     */
    private Integer id;
    /**
     * Stored as given. This class does not check that the tag differs between records.
     */
    private String uniqueTag;
    private String projectName;
    private String suiteName;
    private String xmlTestName;
    private String className;
    private String testName;
    private String assertion;
    private String testAnnoInfo;
    private String testParameters;
    private String expect;
    private String errorMsg;
    private String stackTrace;
    private String interName;
    private String methodName;
    private String interPath;
    private String methodParameters;
    /**
     * The only enum-typed field, so its values are limited to the ProtocolTypeEnum constants
     * rather than free text.
     */
    private ProtocolTypeEnum protocolType;
    private String testResult;
    /**
     * Kept as a string, so no unit is enforced here. Summing or comparing durations needs parsing
     * first.
     */
    private String duration;
    /**
     * The start and finish times are strings as well, so compareTo orders them as text, not as
     * instants.
     */
    private String startTime;
    private String finishTime;

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getUniqueTag() {
        return uniqueTag;
    }

    public void setUniqueTag(String uniqueTag) {
        this.uniqueTag = uniqueTag;
    }

    public String getProjectName() {
        return projectName;
    }

    public void setProjectName(String projectName) {
        this.projectName = projectName;
    }

    public String getSuiteName() {
        return suiteName;
    }

    public void setSuiteName(String suiteName) {
        this.suiteName = suiteName;
    }

    public String getXmlTestName() {
        return xmlTestName;
    }

    public void setXmlTestName(String xmlTestName) {
        this.xmlTestName = xmlTestName;
    }

    public String getClassName() {
        return className;
    }

    public void setClassName(String className) {
        this.className = className;
    }

    public String getTestName() {
        return testName;
    }

    public void setTestName(String testName) {
        this.testName = testName;
    }

    public String getAssertion() {
        return assertion;
    }

    public void setAssertion(String assertion) {
        this.assertion = assertion;
    }

    public String getTestAnnoInfo() {
        return testAnnoInfo;
    }

    public void setTestAnnoInfo(String testAnnoInfo) {
        this.testAnnoInfo = testAnnoInfo;
    }

    public String getTestParameters() {
        return testParameters;
    }

    public void setTestParameters(String testParameters) {
        this.testParameters = testParameters;
    }

    public String getExpect() {
        return expect;
    }

    public void setExpect(String expect) {
        this.expect = expect;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    public void setErrorMsg(String errorMsg) {
        this.errorMsg = errorMsg;
    }

    public String getStackTrace() {
        return stackTrace;
    }

    public void setStackTrace(String stackTrace) {
        this.stackTrace = stackTrace;
    }

    public String getInterName() {
        return interName;
    }

    public void setInterName(String interName) {
        this.interName = interName;
    }

    public String getMethodName() {
        return methodName;
    }

    public void setMethodName(String methodName) {
        this.methodName = methodName;
    }

    public String getInterPath() {
        return interPath;
    }

    public void setInterPath(String interPath) {
        this.interPath = interPath;
    }

    public String getMethodParameters() {
        return methodParameters;
    }

    public void setMethodParameters(String methodParameters) {
        this.methodParameters = methodParameters;
    }

    public ProtocolTypeEnum getProtocolType() {
        return protocolType;
    }

    public void setProtocolType(ProtocolTypeEnum protocolType) {
        this.protocolType = protocolType;
    }

    public String getTestResult() {
        return testResult;
    }

    public void setTestResult(String testResult) {
        this.testResult = testResult;
    }

    public String getDuration() {
        return duration;
    }

    public void setDuration(String duration) {
        this.duration = duration;
    }

    public String getStartTime() {
        return startTime;
    }

    public void setStartTime(String startTime) {
        this.startTime = startTime;
    }

    public String getFinishTime() {
        return finishTime;
    }

    public void setFinishTime(String finishTime) {
        this.finishTime = finishTime;
    }
}
