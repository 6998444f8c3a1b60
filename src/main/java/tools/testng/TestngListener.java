/*
 * Logs each TestNG lifecycle event and, once the run ends, writes every test result to a database
 * through a MyBatis mapper. generateReport works out a run tag and project name from system
 * properties and the working directory, then reads the stored maximum version for the psm and
 * project pair. For each passed, failed and skipped result it then calls storeCaseData and
 * storeExecutionData. Both helpers read the testngMapper field that generateReport sets, and skip
 * database writes while it is null. They read the ByteApiInfo annotation through
 * retrieveByteApiInfo, and storeExecutionData bounds stored text with controlStrLength. After all
 * results are handled, deleteOldVersion is called with the pre-run maximum version.
 */
package tools.testng;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.lang.reflect.Method;
import java.lang.reflect.Parameter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.ibatis.exceptions.TooManyResultsException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.testng.IInvokedMethod;
import org.testng.IInvokedMethodListener;
import org.testng.IReporter;
import org.testng.IResultMap;
import org.testng.ISuite;
import org.testng.ISuiteResult;
import org.testng.ITestContext;
import org.testng.ITestNGMethod;
import org.testng.ITestResult;
import org.testng.TestListenerAdapter;
import org.testng.xml.XmlSuite;

import tools.annotation.ByteApiInfo;
import tools.assertion.AssertAssertion;
import tools.mapper.testng.TestngMapper;
import tools.service.MybatisService;

/**
 * Because it extends TestListenerAdapter, each super call in the on* callbacks keeps the adapter's
 * passed, failed and skipped lists, which the count logs read. The two interfaces add
 * per-invocation hooks and the end-of-run report hook.
 */
public class TestngListener extends TestListenerAdapter implements IInvokedMethodListener, IReporter {

    private static final Logger LOGGER = LoggerFactory.getLogger(TestngListener.class);
    /**
     * Null until generateReport's initSqlSessionMapper call succeeds. Both helpers check it before
     * every write, so if the mapper is missing, records are still built and returned but never
     * stored.
     */
    private TestngMapper testngMapper;

    @Override
    public void beforeInvocation(IInvokedMethod iInvokedMethod, ITestResult iTestResult) {
        String methodName = iInvokedMethod.getTestMethod().getMethodName();//Testcase方法名称
        String name = iTestResult.getName();
        // The start message is logged only when the result's name equals the invoked TestNG
        // method's name. A result reporting a different name gets no message here.
        if (methodName.contentEquals(name)) {
            LOGGER.info(name + "开始执行。");
        }
    }

    @Override
    public void afterInvocation(IInvokedMethod iInvokedMethod, ITestResult iTestResult) {
        String methodName = iInvokedMethod.getTestMethod().getMethodName();//Testcase方法名称
        String name = iTestResult.getName();
        if (methodName.contentEquals(name)) {
            LOGGER.info(name + "执行完毕。");
        }
        // Unlike the completion message above, these status lines are logged for every invocation,
        // whether or not the names matched.
        LOGGER.info("测试结果是否成功：" + iTestResult.isSuccess());
        LOGGER.info("执行结果（1-成功，2-失败，3-skip）：" + iTestResult.getStatus());
        LOGGER.info("用例名称：" + iTestResult.getName());
        LOGGER.info("测试结果：" + iTestResult.toString());

    }

    @Override
    public void onStart(ITestContext iTestContext) {
        super.onStart(iTestContext);
        LOGGER.info("测试 " + iTestContext.getName() + " 开始了。");
    }

    @Override
    public void onTestStart(ITestResult iTestResult) {
        super.onTestStart(iTestResult);
        LOGGER.info("用例 " + iTestResult.getName() + " 测试开始了。");
    }

    @Override
    public void onTestFailure(ITestResult iTestResult) {
        super.onTestFailure(iTestResult);
        LOGGER.info("用例 " + iTestResult.getName() + " 测试失败了。");
        // super.onTestFailure runs first so that this result is already in the adapter's failed
        // list, and the count includes the current test.
        LOGGER.info("当前测试一共失败了 " + super.getFailedTests().size() + " 个。");
    }

    @Override
    public void onTestSuccess(ITestResult iTestResult) {
        super.onTestSuccess(iTestResult);
        LOGGER.info("用例 " + iTestResult.getName() + " 测试通过了。");
        LOGGER.info("当前测试一共通过了 " + super.getPassedTests().size() + " 个。");
    }

    @Override
    public void onTestSkipped(ITestResult iTestResult) {
        super.onTestSkipped(iTestResult);
        LOGGER.info("用例 " + iTestResult.getName() + " 测试被跳过了。");
        LOGGER.info("当前测试一共跳过了 " + super.getSkippedTests().size() + " 个。");
    }

    @Override
    public void onFinish(ITestContext iTestContext) {
        super.onFinish(iTestContext);
        LOGGER.info("测试 " + iTestContext.getName() + " 结束了。");
    }


    //具体任务：实现testng测试的结果导出，通过重写generateReport方法，将testng执行结果写入数据库。
    @Override
    public void generateReport(List<XmlSuite> xmlSuiteList, List<ISuite> iSuiteList, String outputDirectory) {
        LOGGER.info("*** generateReport Started ***");
        //定义本轮测试的唯一标识
        String uniqueTagForExtireTestExecution = System.getProperty("uniqueTag");
        // An unset or empty uniqueTag property falls back to the current epoch milliseconds, so
        // every run without the property gets its own tag shared by all its execution records.
        if ((uniqueTagForExtireTestExecution == null) || ("".contentEquals(uniqueTagForExtireTestExecution))) {
            uniqueTagForExtireTestExecution = Long.toString(System.currentTimeMillis());
        }
        LOGGER.info("本轮测试唯一标识 = {}", uniqueTagForExtireTestExecution);
        String userDir = System.getProperty("user.dir");
        LOGGER.info("userDir = {}", userDir);
        // Splits on "/" only. For example, user.dir "/home/ci/demo" gives projectName "demo",
        // while a path with no "/" is taken whole as the name.
        String[] segmentArray = userDir.split("/");
        String projectName = segmentArray[segmentArray.length - 1];

        String absolutePath = userDir;
        // With user.dir "/home/ci/demo/target", projectName becomes "demo" and absolutePath
        // becomes "/home/ci/demo", so the source path below points at the project root.
        if ("target".contentEquals(projectName)) {
            //工作目录为项目下的target目录时，取上一级目录作为项目目录
            projectName = segmentArray[segmentArray.length - 2];
            int indexOfEnd = userDir.lastIndexOf("/");  //获取到最后一个“/”的位置
            absolutePath = userDir.substring(0, indexOfEnd);    //去掉末尾的/target
        }
        LOGGER.info("项目名称 = " + projectName);
        LOGGER.info("项目绝对路径 = " + absolutePath);

        LOGGER.info("*** Start Assertion Info Retrieve ***");
        // The scan reads the project's test source tree. storeExecutionData later looks up each
        // result name in this map to fill the assertion field.
        Map<String, Boolean> assertionMap = AssertAssertion.getTestAssertionInfoMap(absolutePath+"/src/test/java"); //Key - @Test 方法名称 | Value - Assertion 布尔值
        LOGGER.info("assertionMap size = {}",assertionMap.size());
        LOGGER.info("*** Complete Assertion Info Retrieve ***");

        //参数化，各个服务将psm号传进来
        List<TestCase> testCaseList = new ArrayList<>();
        List<Statistic> statisticList = new ArrayList<>();
        String psmKey = System.getProperty("psm");
        LOGGER.info("psm={}", psmKey);
        // Stays 0 when the mapper cannot be created or no row exists. New case rows then get
        // version 1, and the deletion at the end is skipped.
        int maxVersion = 0;

        //Retrieve maxVersion
        MybatisService mybatisService = new MybatisService();
        try {
            // Sets the shared field used by both helpers. On IOException only the stack trace is
            // printed, and the result loops below still run.
            testngMapper = mybatisService.initSqlSessionMapper(TestngMapper.class, true, "site_reldb");
            Map<String, Object> maxVersionMap = testngMapper.selectMaxVersion(psmKey, projectName);
            if (maxVersionMap == null || maxVersionMap.isEmpty()) {
                LOGGER.info("{}服务的测试项目{}是一个全新新项目。", psmKey, projectName);
            } else {
                // The value goes through String.valueOf, so a numeric column returned as, say,
                // Long 4 parses to int 4.
                maxVersion = Integer.parseInt(String.valueOf(maxVersionMap.get("MAX_VERSION")));
                LOGGER.info("测试起始的当前maxVersion={}", maxVersion);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Within each suite, every test context is walked in the order passed, failed, skipped.
        // Every case row gets version maxVersion + 1, so a stored maximum of 4 writes all of this
        // run's cases as version 5.
        for (ISuite iSuite : iSuiteList) {
            Map<String, ISuiteResult> iSuiteResultMap = iSuite.getResults();
            List<IInvokedMethod> iInvokedMethodList = iSuite.getAllInvokedMethods();
            LOGGER.info("所有执行的方法共计 {} 个 ：{}",iInvokedMethodList.size(),iInvokedMethodList);
            List<ITestNGMethod> iTestNGMethodList = iSuite.getAllMethods();
            LOGGER.info("所有@Test标注的方法共计 {} 个 ：{}",iTestNGMethodList.size(),iTestNGMethodList);
            LOGGER.info("Suite名称：{}", iSuite.getName());
            LOGGER.info("输出路径：{}", iSuite.getOutputDirectory());
            LOGGER.info("并发方式：{}", iSuite.getParallel());

            // TESTER_ID is read from the suite parameters and only logged; no record stores it.
            String testerId = iSuite.getParameter("TESTER_ID");
            LOGGER.info("TESTER_ID：{}", testerId);

            LOGGER.info("报告路径：{}", outputDirectory);
            for (ISuiteResult iSuiteResult : iSuiteResultMap.values()) {
                ITestContext iTestContext = iSuiteResult.getTestContext();
                LOGGER.info("Test名称 = {}", iTestContext.getName());
                IResultMap iPassedResultMap = iTestContext.getPassedTests();
                LOGGER.info("PassedTests 个数 = {}", iPassedResultMap.size());
                IResultMap iFailedResultMap = iTestContext.getFailedTests();
                LOGGER.info("FailedTests 个数 = {}", iFailedResultMap.size());
                IResultMap iSkippedResultMap = iTestContext.getSkippedTests();
                LOGGER.info("SkippedTests 个数 = {}", iSkippedResultMap.size());

                //get all Passed results
                Set<ITestResult> iPassedTestResultset = iPassedResultMap.getAllResults();
                for (ITestResult iPassedTestResult : iPassedTestResultset) {
                    LOGGER.info("测试方法：{}", iPassedTestResult.getName());
                    LOGGER.info("执行结果（1-成功，2-失败，3-skip）：{}", iPassedTestResult.getStatus());

                    //Store Case Data to DB
                    //传入参数：当前psm号、当前项目名、新maxVersion
                    testCaseList.add(storeCaseData(psmKey, projectName, maxVersion + 1, iPassedTestResult));
                    //Store Statistic Data to DB
                    //传入参数：本轮测试唯一标识、项目名称、ISuite对象、ITestContext对象、ITestResult对象、执行结果、assertionMap
                    statisticList.add(storeExecutionData(uniqueTagForExtireTestExecution, projectName, iSuite, iTestContext, iPassedTestResult, "PASSED", assertionMap));
                }

                //get all Failed results
                Set<ITestResult> iFailedTestResultset = iFailedResultMap.getAllResults();
                // Failed results carry the "FAILED" label, the only label for which
                // storeExecutionData saves the error message and stack trace.
                for (ITestResult iFailedTestResult : iFailedTestResultset) {
                    LOGGER.info("测试方法：{}", iFailedTestResult.getName());
                    LOGGER.info("执行结果（1-成功，2-失败，3-skip）：{}", iFailedTestResult.getStatus());

                    //Store Case Data to DB
                    testCaseList.add(storeCaseData(psmKey, projectName, maxVersion + 1, iFailedTestResult));
                    //Store Statistic Data to DB
                    statisticList.add(storeExecutionData(uniqueTagForExtireTestExecution, projectName, iSuite, iTestContext, iFailedTestResult, "FAILED", assertionMap));
                }

                //get all Skipped results
                Set<ITestResult> iSkippedTestResultset = iSkippedResultMap.getAllResults();
                // Skipped results are labelled "SKIPPED", so any throwable they carry is not
                // saved.
                for (ITestResult iSkippedTestResult : iSkippedTestResultset) {
                    LOGGER.info("测试方法：{}", iSkippedTestResult.getName());
                    LOGGER.info("执行结果（1-成功，2-失败，3-skip）：{}", iSkippedTestResult.getStatus());

                    //Store Case Data to DB
                    testCaseList.add(storeCaseData(psmKey, projectName, maxVersion + 1, iSkippedTestResult));
                    //Store Statistic Data to DB
                    statisticList.add(storeExecutionData(uniqueTagForExtireTestExecution, projectName, iSuite, iTestContext, iSkippedTestResult, "SKIPPED", assertionMap));
                }
            }
        }

        //maxVersion大于0，表示在本项目下，之前已经测试过
        if (maxVersion > 0 && testngMapper != null) {
            //删除旧版本的测试用例记录（根据psm以及项目名）
            int delRows = testngMapper.deleteOldVersion(maxVersion, psmKey, projectName);
            // Reached only after every result has been processed, and always with the pre-run
            // maximum rather than the new maxVersion + 1. When maxVersion is 0, no deletion call
            // is made.
            LOGGER.info("{}服务、{}测试项目中的{}个用例被成功删除。", psmKey, projectName, delRows);
        }
        LOGGER.info("*** generateReport Completed ***");
    }


    //辅助方法：保存测试执行记录
    private Statistic storeExecutionData(String uniqueTag, String projectName, ISuite iSuite, ITestContext iTestContext, ITestResult iTestResult, String executionResult, Map<String, Boolean> assertionMap) {
        // Start and end millis are formatted in the JVM's default time zone. Duration is plain
        // subtraction: a start of 1000 and an end of 1250 give "250".
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String starTime = simpleDateFormat.format(iTestResult.getStartMillis());
        String finishTime = simpleDateFormat.format(iTestResult.getEndMillis());
        long duration = iTestResult.getEndMillis() - iTestResult.getStartMillis();
        LOGGER.info("开始时间：" + starTime);
        LOGGER.info("结束时间：" + finishTime);
        LOGGER.info("测试耗时：" + duration + " 毫秒");

        Statistic statistic = new Statistic();
        statistic.setUniqueTag(uniqueTag);
        statistic.setProjectName(projectName);
        statistic.setSuiteName(iSuite.getName());
        statistic.setXmlTestName(iTestContext.getName());
        statistic.setClassName(iTestResult.getTestClass().getName());
        String currTestName = iTestResult.getName();
        statistic.setTestName(currTestName);

        //Assertion字段：当前测试用例是否存在断言
        if (assertionMap != null && assertionMap.containsKey(currTestName)) {
            // Stored as "true" or "false". When the map is null or lacks this test name, the
            // assertion field is left unset and only a log entry records it.
            statistic.setAssertion(Boolean.toString(assertionMap.get(currTestName)));
        } else if (assertionMap == null) {
            LOGGER.error("[错误]：assertionMap为空。");
        } else {
            LOGGER.warn("[警告]：assertionMap中不包括测试用例 {} 。", currTestName);
        }

        // The LinkedHashMap backing keeps insertion order, so the serialized JSON always lists id,
        // priority, groups and description in that order.
        JSONObject testNGAnnoObject = new JSONObject(new LinkedHashMap());
        ITestNGMethod iTestNGMethod = iTestResult.getMethod();  //获取@Test注解对应方法的属性信息
        testNGAnnoObject.put("id", iTestNGMethod.getId());
        testNGAnnoObject.put("priority", iTestNGMethod.getPriority());
        //获取groups列表信息，并转化为逗号分隔的字符串
        testNGAnnoObject.put("groups", String.join(",", iTestNGMethod.getGroups()));
        testNGAnnoObject.put("description", iTestNGMethod.getDescription());
        LOGGER.info("@Test注解的属性信息：{}", JSON.toJSONString(testNGAnnoObject, true));
        // The compact JSON, not the pretty-printed form logged above, is stored and cut to 512
        // characters.
        statistic.setTestAnnoInfo(controlStrLength(JSON.toJSONString(testNGAnnoObject), 512));

        Map<String, String> paramAndExpResMap = getParamAndExpRes(iTestResult);
        // A null map means the test method received no arguments, and both columns then get the
        // literal string "NULL".
        if (paramAndExpResMap == null) {
            //无入参的情况下，parameters字段和expect字段均为NULL
            statistic.setTestParameters("NULL");
            statistic.setExpect("NULL");
        } else {
            // Each value is capped at 1024 characters. A 1500-character parameters JSON keeps only
            // its first 1024, which may leave unbalanced JSON.
            statistic.setTestParameters(controlStrLength(paramAndExpResMap.get("Parameters"), 1024));
            statistic.setExpect(controlStrLength(paramAndExpResMap.get("Expect"), 1024));
        }


        //err_message
        Throwable throwableObj = iTestResult.getThrowable();
        // Passed and skipped results, and failures without a throwable, leave the error message
        // and stack trace unset.
        if ("FAILED".contentEquals(executionResult) && throwableObj != null) {
            LOGGER.info("获取异常栈信息");
            statistic.setErrorMsg(throwableObj.getMessage());
            LOGGER.info("getMessage={}", throwableObj.getMessage());
            //stack_trace
            StringBuilder stackTraceBuilder = new StringBuilder();
            //Get the abnormal stack frame array information, return the current TraceElement object array information
            StackTraceElement[] eleArray = throwableObj.getStackTrace();
            // Frames are joined with "\n" and no trailing newline, so three frames become
            // "a\nb\nc".
            for (int i = 0; i < eleArray.length; i++) {
                LOGGER.info(eleArray[i].toString());
                //数组最后一个元素不加\n
                if (i == (eleArray.length - 1)) {
                    stackTraceBuilder.append(eleArray[i]);
                } else {
                    stackTraceBuilder.append(eleArray[i]).append("\n");
                }
            }
            // The 1024-character cap can cut the text partway through a frame line.
            statistic.setStackTrace(controlStrLength(stackTraceBuilder.toString(), 1024));
            LOGGER.info("************");
        }

        //测试用例注解信息
        Map<String, String> annoInfoMap = retrieveByteApiInfo(iTestResult);
        // retrieveByteApiInfo returns an empty map when the annotation is absent, so only
        // annotated tests get interface details.
        if (annoInfoMap.size() > 0) {
            //存放注解信息的Map的size大于0，说明注解信息不为空
            String interName = "";
            String methodName = "";
            String interPath = "";
            // HTTP is the default. When retrieveByteApiInfo fills the map it always adds all four
            // keys, so the checks below succeed, and empty annotation values stay empty strings.
            ProtocolTypeEnum protocolType = ProtocolTypeEnum.HTTP;

            if (annoInfoMap.containsKey("interName")) {
                interName = annoInfoMap.get("interName");
                statistic.setInterName(interName);
            }

            if (annoInfoMap.containsKey("methodName")) {
                methodName = annoInfoMap.get("methodName");
                statistic.setMethodName(methodName);
            }

            if (annoInfoMap.containsKey("interPath")) {
                interPath = annoInfoMap.get("interPath");
                statistic.setInterPath(interPath);
            }

            if (annoInfoMap.containsKey("protocolType")) {
                // retrieveByteApiInfo stored the constant's name(), so valueOf gives back the same
                // enum constant.
                protocolType = ProtocolTypeEnum.valueOf(annoInfoMap.get("protocolType"));
                statistic.setProtocolType(protocolType);
            }

            //method_parameters：非HTTP协议且接口包路径、接口名均不为空时，通过反射解析被测方法的参数
            if (protocolType != ProtocolTypeEnum.HTTP && !"".contentEquals(interPath) && !"".contentEquals(interName)) {
                //获取接口对应的Class对象
                try {
                    // The package path and interface name are joined with a dot, for example
                    // "com.x.api" and "UserService" give "com.x.api.UserService".
                    Class<?> interClass = Class.forName(interPath + "." + interName);
                    // A Thrift service class declares its calls in its nested Iface interface.
                    for (Class<?> nestedClass : interClass.getDeclaredClasses()) {
                        // If no nested class is named Iface, the outer class's own declared
                        // methods are searched instead.
                        if ("Iface".contentEquals(nestedClass.getSimpleName())) {
                            interClass = nestedClass;
                        }
                    }
                    // getDeclaredMethods lists only methods declared directly on the chosen class,
                    // not inherited ones.
                    Method[] declaredMethods = interClass.getDeclaredMethods();
                    if (declaredMethods != null && declaredMethods.length > 0) {
                        for (Method method : declaredMethods) {
                            if (methodName != null && methodName.contentEquals(method.getName())) {
                                Parameter[] parameters = method.getParameters();
                                if (parameters != null && parameters.length > 0) {
                                    JSONObject methodParamsJSONObject = new JSONObject(new LinkedHashMap());
                                    for (Parameter parameter : parameters) {
                                        // Keys are reflected parameter names and values are type
                                        // names. Unless the class was compiled with -parameters,
                                        // Java reports names such as arg0, giving
                                        // {"arg0":"java.lang.String"}.
                                        methodParamsJSONObject.put(parameter.getName(), parameter.getType().getTypeName());
                                    }
                                    statistic.setMethodParameters(controlStrLength(JSON.toJSONString(methodParamsJSONObject), 1024));
                                    LOGGER.info("被测接口的参数情况：{}", JSON.toJSONString(methodParamsJSONObject, true));
                                }
                                //不往下遍历了，因为在一个接口内，方法名是唯一的；除非是方法重载，本案例仅做最简单解析处理，不进行其他处理。
                                break;
                            }
                        }
                    }

                } catch (ClassNotFoundException e) {
                    // When the class cannot be loaded, methodParameters stays unset, but the
                    // record is still completed and written below.
                    e.printStackTrace();
                }
            }
        }

        //test_result
        statistic.setTestResult(executionResult);
        //duration
        statistic.setDuration(Long.toString(duration));
        //start_time
        statistic.setStartTime(starTime);
        //finish_time
        statistic.setFinishTime(finishTime);

        LOGGER.info(JSON.toJSONString(statistic, true));
        if (testngMapper != null) {
            // Writes one execution row per result. The Statistic is returned whether or not it was
            // stored.
            testngMapper.addTestExecutionRecord(statistic);
            LOGGER.info("测试执行记录入库。");
        } else {
            LOGGER.info("testngMapper is null");
        }

        return statistic;
    }


    //辅助方法：实现TestCase表的维护
    private TestCase storeCaseData(String psmKey, String projectName, int newVersion, ITestResult iTestResult) {
        // Builds the case with the version generateReport passes in, maxVersion + 1. The
        // description is stored untruncated, unlike storeExecutionData's fields.
        TestCase testCase = new TestCase();
        testCase.setProjectName(projectName);
        testCase.setPsmKey(psmKey);
        testCase.setTestClass(iTestResult.getTestClass().getName());
        testCase.setTestMethod(iTestResult.getName());
        testCase.setVersion(newVersion);
        JSONObject testNGAnnoObject = new JSONObject(new LinkedHashMap());
        //获取@Test注解对应方法的属性信息
        ITestNGMethod iTestNGMethod = iTestResult.getMethod();
        testNGAnnoObject.put("id", iTestNGMethod.getId());
        testNGAnnoObject.put("priority", iTestNGMethod.getPriority());
        //获取groups列表信息，并转化为逗号分隔的字符串
        testNGAnnoObject.put("groups", String.join(",", iTestNGMethod.getGroups()));
        String testDesc = iTestNGMethod.getDescription();
        testNGAnnoObject.put("description", testDesc);
        LOGGER.info("@Test注解的属性信息：{}", JSON.toJSONString(testNGAnnoObject, true));
        testCase.setTestDesc(testDesc);

        //测试用例上方注解信息
        Map<String, String> annoInfoMap = retrieveByteApiInfo(iTestResult);
        // This line goes to standard output rather than the logger.
        System.out.println("annoInfoMap=" + annoInfoMap);

        // Only annotated tests reach the database. An unannotated test returns its TestCase
        // without any insert or update.
        if (!annoInfoMap.isEmpty()) {
            //存放注解信息的Map不为空，说明存在注解信息
            String interName = "";
            String methodName = "";
            String interPath = "";

            if (annoInfoMap.containsKey("protocolType")) {
                //协议类型
                ProtocolTypeEnum protocolType = ProtocolTypeEnum.valueOf(annoInfoMap.get("protocolType"));
                testCase.setProtocolType(protocolType);
                //http场景，通过interPath存放接口名称
                if (protocolType == ProtocolTypeEnum.HTTP && annoInfoMap.containsKey("interPath")) {
                    interPath = annoInfoMap.get("interPath");
                    testCase.setInterName(interPath);
                }
                //thrift场景，通过"接口名." + "方法名"存放接口名称
                if (protocolType == ProtocolTypeEnum.THRIFT && annoInfoMap.containsKey("interName") && annoInfoMap.containsKey("methodName")) {
                    interName = annoInfoMap.get("interName");
                    methodName = annoInfoMap.get("methodName");
                    testCase.setInterName(interName + "." + methodName);
                }
            } else {
                LOGGER.error("[ERROR]: annoInfoMap中缺少protocolType key。");
            }
            LOGGER.info(JSON.toJSONString(testCase, true));
            if (testngMapper != null) {
                try {
                    //事先判断TestCase表中是否存在相同用例，若存在，则只需执行更新操作。
                    Map<String, Object> existTestCaseMap = testngMapper.selectExistTestCase(testCase);
                    if (existTestCaseMap == null || existTestCaseMap.isEmpty()) {
                        testngMapper.addTestCaseRecord(testCase);
                        LOGGER.info("测试用例记录入库。");
                    } else {
                        LOGGER.info("当前已存在[Test Case]: {}", testCase);
                        //update version of test case
                        testngMapper.updateVersion(testCase);
                        LOGGER.info("更新用例版本成功。");
                    }
                } catch (TooManyResultsException e) {   //数据库中相同psm、项目名、测试用例相同的记录，存在多条
                    LOGGER.error("[ERROR]: 用例：{} 在数据库中存在多个一模一样的记录。", testCase);
                    LOGGER.error(e.getMessage(), e);
                    // This null is added as-is to generateReport's case list.
                    return null;
                }
            } else {
                LOGGER.info("testngMapper is null");
            }
        }

        return testCase;
    }

    //辅助方法：Retrieve all annotation information for the current test case
    private Map<String, String> retrieveByteApiInfo(ITestResult iTestResult) {
        Map<String, String> annoInfoMap = new HashMap<>(); //用于存放注解信息
        ITestNGMethod iTestNGMethod = iTestResult.getMethod();//Testcase方法
        // TestNG's reflected Method is then looked up again on its declaring class by name and
        // parameter types, and the annotation is read from that result.
        Method currTestMethod = iTestNGMethod.getConstructorOrMethod().getMethod();//Testcase方法
        Method currRealMethod = null;
        try {
            currRealMethod = currTestMethod.getDeclaringClass().getDeclaredMethod(currTestMethod.getName(), currTestMethod.getParameterTypes());
        } catch (NoSuchMethodException e) {
            LOGGER.error(e.getMessage(), e);
        }
        // 判断当前Test方法是否被ByteApiInfo注解修饰
        if (currRealMethod.isAnnotationPresent(ByteApiInfo.class)) {
            LOGGER.info("[有] 测试用例 {} 被 ByteApiInfo 注解修饰。", currRealMethod);
            //获取当前测试用例上的ByteApiInfo注解实例
            ByteApiInfo ByteApiInfoAnno = currRealMethod.getAnnotation(ByteApiInfo.class);
            // All four attributes are stored as strings, with protocolType as the enum constant's
            // name so both helpers can rebuild it with valueOf.
            annoInfoMap.put("interName", ByteApiInfoAnno.interName());
            annoInfoMap.put("methodName", ByteApiInfoAnno.methodName());
            annoInfoMap.put("interPath", ByteApiInfoAnno.interPath());
            annoInfoMap.put("protocolType", ByteApiInfoAnno.protocolType().name());
            LOGGER.info("被测 {} 接口为：{} --- 被测方法为：{} --- 被测接口包路径为：{}", ByteApiInfoAnno.protocolType(), ByteApiInfoAnno.interName(), ByteApiInfoAnno.methodName(), ByteApiInfoAnno.interPath());
        } else {
            LOGGER.info("[未] 测试用例 {} 未被 ByteApiInfo 注解修饰。", iTestResult.getName());
        }
        return annoInfoMap;
    }


    //辅助方法：获取测试执行入参和预期结果
    private Map<String, String> getParamAndExpRes(ITestResult iTestResult) {
        Object[] paramArray = iTestResult.getParameters();
        // The fastjson ordered flag keeps keys in insertion order, so parameters serialize as
        // Parameter0, Parameter1 and so on.
        JSONObject paramJSONObject = new JSONObject(true);
        JSONObject expJSONObject = new JSONObject(new LinkedHashMap<>());
        // Zero arguments return null rather than a map, and storeExecutionData writes "NULL" for
        // both columns.
        if (paramArray.length == 0) {
            //无入参的情况下，parameters字段和expect字段均为NULL
            LOGGER.info("测试用例[{}], 无入参。", iTestResult.getName());
            return null;
        }
        //对入参的每个元素进行遍历，并分别处理
        for (int i = 0; i < paramArray.length; i++) {
            // An argument holding "returnJSONObject" supplies the expected result and takes no
            // Parameter slot. Arguments [that object, "abc"] give Parameters {"Parameter1":"abc"},
            // and with several such arguments the last one wins.
            if (paramArray[i] instanceof JSONObject) {
                //如果入参中存在JSONObject对象（预处理之后），直接获取
                JSONObject jsonObjectParam = (JSONObject) paramArray[i];
                if (jsonObjectParam.containsKey("returnJSONObject")) {
                    //如果jsonObjectParam对象中包含returnJSONObject元素，说明是预期结果部分
                    expJSONObject = jsonObjectParam.getJSONObject("returnJSONObject");
                } else {
                    paramJSONObject.put("Parameter" + i, jsonObjectParam);
                }
            } else {
                //java/javax类型的入参直接存放，其他对象序列化为JSON字符串
                String paramTypeName = (paramArray[i] == null) ? "" : paramArray[i].getClass().getTypeName();
                // JDK types are stored as values. Any other type, and a null argument, is first
                // turned into a pretty-printed JSON string ("null") and nested as a string.
                if (paramTypeName.startsWith("java.") || paramTypeName.startsWith("javax.")) {
                    // For example, an Integer 5 is stored as the number 5, while a custom bean
                    // becomes its pretty-printed JSON text stored as a string value.
                    paramJSONObject.put("Parameter" + i, paramArray[i]);
                } else {
                    paramJSONObject.put("Parameter" + i, JSON.toJSONString(paramArray[i], true));
                }
            }
        }
        Map<String, String> paramAndExpResMap = new HashMap<>();
        LOGGER.info("打印入参:{}", JSON.toJSONString(paramJSONObject, true));
        // The stored value is compact JSON; pretty printing is used only in the log lines.
        paramAndExpResMap.put("Parameters", JSON.toJSONString(paramJSONObject));
        LOGGER.info("打印预期结果:{}", JSON.toJSONString(expJSONObject, true));
        // An expected object with no keys is stored as the literal string "NULL", matching how
        // storeExecutionData marks missing parameters.
        if (expJSONObject.size() == 0) {
            paramAndExpResMap.put("Expect", "NULL");
        } else {
            paramAndExpResMap.put("Expect", JSON.toJSONString(expJSONObject));
        }

        return paramAndExpResMap;
    }

    //辅助方法：字段长度控制
    private String controlStrLength(String inputStr, int maxLength) {
        // Length counts UTF-16 chars, not bytes. A 600-char string with maxLength 512 keeps its
        // first 512 chars, and shorter or equal strings are returned unchanged.
        if (inputStr.length() > maxLength) {
            return inputStr.substring(0, maxLength);
        }
        return inputStr;
    }
}
