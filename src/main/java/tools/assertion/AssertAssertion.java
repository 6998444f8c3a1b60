/*
 * Scans a tree of Java test sources as plain text and reports, per test method name, whether its
 * body contains the text "Assert". getTestAssertionInfoMap gets every file path below a folder
 * from getJavaFileList, leaving out names in filesOutOfScope, runs readJavaAsMethodMap on each
 * file and merges the results into one map. A method counts as a test when an @Test or
 * @SofaApiInfo line comes before a declaration whose name starts with "test". Its body is then
 * read line by line until judgeParentheses finds the brackets balanced. Maps are keyed by bare
 * method name, so equal names in different files collapse to one entry.
 */
package tools.assertion;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tools.regex.RegexUtil;

/**
 * 本类用于实现对所有Case的断言扫描，具备识别如下功能：
 * 1、代码块是否完整；
 * 2、扫描Case中包含Assert字段；
 * 3、扫描Case数量。
 */
public class AssertAssertion {
  private final static Logger LOGGER = LoggerFactory.getLogger(AssertAssertion.class);
  /**
   * Matched by file name alone, so a listed name is skipped in any directory.
   */
  private static List<String> filesOutOfScope = new ArrayList<>();

  static {
    filesOutOfScope.add("GeneratorTest.java");
    filesOutOfScope.add("NewCoreDBTest.java");
    filesOutOfScope.add("BaseConsumer.java");
    filesOutOfScope.add("CCCBaseTest.java");
  }

  /**
   * 读取某一个java文件，并且以Map格式对外进行返回。
   */
  protected static Map<String, Boolean> readJavaAsMethodMap(String filePath) {
    Map<String, Boolean> testAssertMap = new HashMap<>();
    File file = new File(filePath);
    // The file is closed when the scan of it ends.
    try (FileInputStream fileInputStream = new FileInputStream(file)) {
      InputStreamReader inputStreamReader = new InputStreamReader(fileInputStream);
      BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
      String currLine = "";
      StringBuilder stringBuilder = new StringBuilder();
      /*
        下面的定义的主要含义包括：
        1. testflag，表示接下来有@SofaApiInfo或者@Test字段了。
        2. methodBodyflag，表示已经过了测试方法那一行了，正在读取方法体。
       */
      boolean testflag = false;
      boolean methodBodyflag = false;
      String testName = "";
      // testflag and methodBodyflag form a small state machine: annotation seen, then declaration
      // seen, then body lines until the brackets balance.
      while ((currLine = bufferedReader.readLine()) != null) {
        // Group 5 of this pattern captures the method name up to the last opening parenthesis;
        // e.g. "  public void testLogin(String user) {" gives "testLogin", and trim strips any
        // spaces around it.
        String regexForTestMothodLine = ".*(public|protected|private)( )+(void|.*)( )+(test.*)( )*\\(.*";
        // Annotation lines only set the flag and are not buffered; several annotations in a row
        // keep it set.
        if (currLine.trim().startsWith("@Test") || currLine.trim().startsWith("@SofaApiInfo")) {
          testflag = true;
          continue;
        } else if (testflag && RegexUtil.match(currLine, regexForTestMothodLine)) {
          methodBodyflag = true;
          // The declaration line goes into the buffer so that its opening brace counts toward the
          // balance check.
          stringBuilder.append(currLine).append("\n");
          testName = RegexUtil.getMatchItemByRegex(currLine, regexForTestMothodLine, 5).trim();
          LOGGER.info("testName={}", testName);
        } else if (testflag && methodBodyflag) {
          stringBuilder.append(currLine).append("\n");
          // The whole buffer is rechecked after each line; brackets inside strings and comments
          // count too, since the check looks only at characters.
          if (judgeParentheses(stringBuilder.toString())) {
            methodBodyflag = false;
            testflag = false;
            System.out.println("*******");
            System.out.println("方法体：\n" + stringBuilder.toString());
            System.out.println("*******");
            // Case-sensitive substring test over the whole body, comments included; "assertEquals"
            // alone does not count, while "Assert.assertEquals" does.
            if (stringBuilder.toString().contains("Assert")) {
              LOGGER.info("{}包括Assert字样", testName);
              // A later method with the same name in this file overwrites the earlier result.
              testAssertMap.put(testName, true);
            } else {
              LOGGER.info("{}不包括Assert字样", testName);
              testAssertMap.put(testName, false);
            }
            //清空stringBuilder，为下一个测试方法做准备
            stringBuilder.delete(0, stringBuilder.length());
          }

        }
      }
    } catch (FileNotFoundException e) {
      // On a read error, the entries collected so far are still returned.
      e.printStackTrace();
    } catch (IOException e) {
      e.printStackTrace();
    }
    // A body that never balances before the end of the file adds no entry.
    return testAssertMap;
  }

  /**
   * 用于判断一段代码中的括号是否成对出现，即左右括号是否数量相同，且顺序正确。
   *
   * @param strVal 待查询的字符串
   */
  protected static boolean judgeParentheses(String strVal) {
    /* 每一个开始符入栈，遇到对应的结束符时出栈，最终栈为空才算括号匹配，
     * 本方法只针对"{"、"["、"("三者来进行判断
     * */
    char[] charArray = strVal.toCharArray();
    //初始化一个空栈
    Stack<Character> charStack = new Stack<>();

    // E.g. "foo(a[1]) {" pushes "(" and "[", pops both, then pushes "{", leaving the stack
    // non-empty and the result false; a later "}" balances it.
    for (char c : charArray) {
      //如果某一个元素是目标元素中的一个，则将字符压入堆栈
      if (c == '{' || c == '[' || c == '(') {
        charStack.push(c);

      }
      //结束符前没有对应的开始符
      if ((c == '}' || c == ']' || c == ')') && charStack.isEmpty()) {
        // Returning here also keeps the peek calls below from running on an empty stack.
        return false;
      }
      //如果元素是结束符，则进行判断topVal是否是对应的开始符
      if (c == '}') {
        String topVal = Character.toString(charStack.peek());
        if ("{".contentEquals(topVal)) {
          //弹出val
          charStack.pop();
        } else {
          //遇到错误，则return false
          return false;
        }
      }
      if (c == ']') {
        String topVal = Character.toString(charStack.peek());
        if ("[".contentEquals(topVal)) {
          //弹出val
          charStack.pop();
        } else {
          //遇到错误，则return false
          return false;
        }
      }
      if (c == ')') {
        String topVal = Character.toString(charStack.peek());
        if ("(".contentEquals(topVal)) {
          //弹出val
          charStack.pop();
        } else {
          //遇到错误，则return false
          return false;
        }
      }

    }
    // 栈为空，说明括号全部匹配
    if (charStack.isEmpty()) {
      return true;
    } else {
      return false;
    }
  }

  /**
   * 获取指定的目录下除排除列表外的所有文件，并以List的形式进行返回。
   */
  protected static List<String> getJavaFileList(String basePackage) {
    File basePackageFile = new File(basePackage);
    /* 保存所有文件路径的列表 */
    List<String> javaFileList = new ArrayList<>();
    if (basePackageFile.isDirectory()) {
      //当前目录下的所有文件以及文件夹构成的数组。
      File[] subFileArray = basePackageFile.listFiles();
      // listFiles returns null when the directory cannot be read; an empty directory also takes
      // the warning branch.
      if (subFileArray != null && subFileArray.length > 0) {
        for (File currFile : subFileArray) {
          if (currFile.isDirectory()) {
            // Recurses into each subdirectory, so files from nested folders end up in the same
            // flat list.
            javaFileList.addAll(getJavaFileList(currFile.getAbsolutePath()));
          } else if (!filesOutOfScope.contains(currFile.getName())){
            javaFileList.add(currFile.getAbsolutePath());
          }
        }
      } else {
        LOGGER.warn("[警告]：您传入的路径 {} 下并没有子文件夹或目录。", basePackage);
      }
    } else {
      // A path that is not a directory gives an empty list.
      LOGGER.error("[错误]：您传入的路径 {} 并不是一个directory，请传入正确路径。", basePackage);
    }
    return javaFileList;
  }


  /**
   * 此方法用于返回指定路径下所有测试方法的assertion的断言状态信息的Map
   *
   * @param topFolderPath 待分析的目标top路径。
   */
  public static Map<String, Boolean> getTestAssertionInfoMap(String topFolderPath) {
    List<String> list = getJavaFileList(topFolderPath);
    Map<String, Boolean> assertMap = new HashMap<>();
    for (String curr : list) {
      Map<String, Boolean> currJavaFileMap = readJavaAsMethodMap(curr);
      // A method name already seen in an earlier file has its entry replaced; file order follows
      // listFiles, which is not defined.
      assertMap.putAll(currJavaFileMap);
    }
    return assertMap;
  }

  public static void main(String[] args) {
    // The relative path resolves against the working directory.
    Map<String, Boolean> assertMap = getTestAssertionInfoMap("src/test/java/com/sankuai/xy/ccc");
    // Prints the number of distinct test method names, then the name-to-result map.
    System.out.println(assertMap.size());
    System.out.println(assertMap);
  }
}
