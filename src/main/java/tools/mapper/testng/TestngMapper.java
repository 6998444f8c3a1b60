/*
 * Declares the MyBatis mapper calls for test execution statistics and test case records, including
 * lookup, insert, version update and old-version delete. No SQL annotations appear on the methods,
 * so MyBatis must find a mapped statement with each method's name to run it.
 */
package tools.mapper.testng;

import java.util.List;
import java.util.Map;

import org.apache.ibatis.annotations.Param;

import tools.testng.Statistic;
import tools.testng.TestCase;

public interface TestngMapper {
    void addTestExecutionRecord(Statistic statistic);
    Statistic selectBasicInfoByUID(Integer statisticID);
    Statistic selectStatisticInfoByUID(Integer statisticID);
    List<Statistic> selectStatisticListByUniqueTag(String uniqueTag);
    Map<String, Object> selectExistTestCase(TestCase testCase);
    Map<String, Object> selectMaxVersion(@Param("psmKey") String psmKey, @Param("projectName") String projectName);
    void addTestCaseRecord(TestCase testCase);
    /**
     * Returns the affected row count as MyBatis reports it; deleteOldVersion does the same.
     */
    int updateVersion(TestCase testCase);
    int deleteOldVersion(@Param("currMaxVersion") Integer currMaxVersion, @Param("psmKey") String psmKey, @Param("projectName") String projectName);
}
