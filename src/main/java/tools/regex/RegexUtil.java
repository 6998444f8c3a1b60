package tools.regex;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>
 * 正则工具，主要为返回 bool(是否匹配)、List<String>(匹配项集合)和 String(X个匹配项区分返回) 为核心；
 * 
 * <p>
 * 正则工具，基于java.util.regex.Pattern/Matcher实现。
 * 
 * <p>
 * 提供 设置ItemsList/获取ItemsList/清除ItemsList 接口。
 */
public class RegexUtil {

	/********************* logger设置 ****************/
	private static final Logger LOGGER = LoggerFactory.getLogger(RegexUtil.class);
	
	/********************* 设置成员变量 ****************/
	/**
	 * 提供一个<b>静态变量</b>，用于存储<b>匹配项</b>，如：第1项；第2项。<br>
	 * 工具初始为：null。
	 */
	private static List<String> matchItemsList = null;
	
	/**
	 * 标记一条：第几项匹配项
	 */
	private final static String UNIQUE_STRING_MARKER = "第 {} 个匹配项。";
	
	/**
	 * 标记一条：第几项匹配项，匹配项中的第几个值。<br>
	 * 如：第1项匹配项的第2个值 = xxx
	 */
	private final static String THREE_STRING_MARKER = "第 {} 个匹配项的第 {} 个值 = {}";
	
	/**
	 * Only static methods are used, so no instances are made.
	 */
	private RegexUtil() {}
	
	/********************* 正则匹配区 ********************/
	/**
	 * 判断整个字符串是否符合正则规则，整个区域必须匹配。
	 * 
	 * @param content
	 *            使用正则表达式 regex 匹配该字符串 content
	 * 
	 * @param regex
	 *            正则表达式
	 * 
	 * @return <code>true</code> - 匹配成功；<br>
	 *         <code>false</code> - 匹配失败。
	 * 
	 */
	public static boolean matches(String content,String regex){
		//编译正则表达式
		Pattern pattern = Pattern.compile(regex);
		//创建匹配实例
		Matcher matcher = pattern.matcher(content);
		
		//调用匹配实例 matches() 方法来判断整个字符串是否符合正则规则
		return matcher.matches();
	}
	
	/**
	 * 相比matches更加宽容的是，<b>字符串中存在满足正则的部分即可</b>(如果需要完全与正则匹配，请用matches方法)
	 * 
	 * @param content
	 *            使用正则表达式 regex 匹配该字符串 content
	 * 
	 * @param regex
	 *            正则表达式
	 * 
	 * @return <code>true</code> - 匹配成功；<br>
	 *         <code>false</code> - 匹配失败。
	 */
	public static boolean match(String content,String regex){
		//编译正则表达式
		Pattern pattern = Pattern.compile(regex);
		//创建匹配实例
		Matcher matcher = pattern.matcher(content);
		// find() accepts a match anywhere in content: "a1b" matches "\\d" here but not in
		// matches().
		return matcher.find();
	}
	
	/**
	 * 判断整个字符串是否与正则完全匹配（基于 Pattern.matches）。
	 * 
	 * @param content
	 * @param regex
	 * @return
	 */
	public static boolean matchOrNot(String content,String regex){
		return Pattern.matches(regex, content);
	}
	
	/**
	 * 
	 * 与方法 matches 类似，尝试将从区域开头开始的输入序列与该模式匹配，但不要求整个区域匹配
	 * 
	 * 
	 * @param content
	 *            使用正则表达式 regex 匹配该字符串 content
	 * 
	 * @param regex
	 *            正则表达式
	 * 
	 * @return <code>true</code> - 匹配成功；<br>
	 *         <code>false</code> - 匹配失败。
	 * 
	 */
	public static boolean matchStartPart(String content,String regex){
		//编译正则表达式
		Pattern pattern = Pattern.compile(regex);
		//创建匹配实例
		Matcher matcher = pattern.matcher(content);
		
		//调用匹配实例 lookingAt() 方法来判断字符串开头是否符合正则规则
		return matcher.lookingAt();
	}
	
	/**
	 * 使用group()方法打印所有匹配的内容
	 * 
	 * @param content
	 *            使用正则表达式 regex 匹配该字符串 content
	 * 
	 * @param regex
	 *            正则表达式
	 * 
	 * 
	 */
	public static void matchMultipleGroups(String content,String regex){
		
		Matcher matcher = Pattern.compile(regex).matcher(content);
		  
		//使用find()方法查找所有匹配的对象
	    while (matcher.find()) {
	      //使用group()方法打印所有匹配
	      LOGGER.info("{}", matcher.group() + " ");
	    }
	    // The first loop has used up the matcher. find(i) resets it and searches from index i, so
	    // the second loop logs one match per start position. For "aaa" and "a+", the first loop
	    // logs "aaa" and the second logs "aaa", "aa" and "a".
	    LOGGER.info("");
	     //使用find(int)方法从指定索引处重新查找匹配
	    for (int i = 0; matcher.find(i); i++) {
	      LOGGER.info("{}", matcher.group() + " ");
	    }
	    LOGGER.info("");
	}
	
	/**
	 * 这个方法使用正则表达式 regex 和 对应的分组去匹配该字符串 content，并记录匹配项
	 * 
	 * <p>
	 * 按顺序返回每个匹配项中所有分组(group(1)..group(groupCount()))的值。
	 * 
	 * @param content
	 *            使用正则表达式 regex 匹配该字符串 content
	 * 
	 * @param regex
	 *            正则表达式
	 * 
	 * @return 组集合的匹配结果<br>
	 * <br>
	 * <b>结果描述：</b><br>
	 * 	 group(1) 是获取正则表达式中的第一个组，group(2) 是获取正则表达式中的第二个组。依此类推<br>
	 * 	 groupCount(): 正则表达式中被括号括起来的分组个数<br>
	 * 
	 */
	public static List<String> getMultipleMatchItems(String content,String regex){
		//编译正则表达式
		Pattern pattern = Pattern.compile(regex);
		//创建匹配实例
		Matcher matcher = pattern.matcher(content);
		
		// Stays empty when nothing matches or the regex has no groups, since group 0 is never
		// added.
		List<String> contentList = new ArrayList<String>();
		
		//记录匹配项 计数
		int count = 0;
		while(matcher.find()){
			//匹配项递增1次
			LOGGER.info(UNIQUE_STRING_MARKER, (++count));
			
			// Groups start at 1 because group 0 is the whole match. A group that took no part in
			// the match adds null.
			for(int i=1; i<= matcher.groupCount(); i++){
				LOGGER.info(THREE_STRING_MARKER,count, i, matcher.group(i));
				
				contentList.add(matcher.group(i));
			}
		}
		
		return contentList;
	}
	
	/**
	 * 这个方法使用正则表达式 regex 去匹配该字符串 content，只返回第一个匹配项中第 itemNum 个分组的值。
	 * 
	 * <p>
	 * 1、如果第一个匹配项的第 itemNum 个分组存在，则直接返回该值；<br>
	 * 2、如果 itemNum 大于分组个数，则<font color="red">返回字符串"null"</font><br>
	 * 3、如果无匹配，则<font color="red">返回字符串"null"</font><br>
	 * 
	 * @param content
	 *            使用正则表达式 regex 匹配该字符串 content
	 * 
	 * @param regex
	 *            正则表达式
	 * 
	 * @param itemNum
	 * 			  分组序号
	 * 
	 * @return 匹配结果
	 * 
	 */
	public static String getMatchItemByRegex(String content,String regex,int itemNum){
		//编译正则表达式
		Pattern pattern = Pattern.compile(regex);
		//创建匹配实例
		Matcher matcher = pattern.matcher(content);
		return getMatchItemByMatcher(content, matcher, itemNum);
	}
	
	/**
	 * 该方法只供方法getMatchItemByRegex调用，内部使用，因该方法没做严格校验；
	 * 
	 * 
	 * @param content
	 * @param matcher
	 * @param itemNum
	 * @return
	 */
	protected static String getMatchItemByMatcher(String content,Matcher matcher,int itemNum){
		StringBuilder stringBuilder = new StringBuilder();
		// Only the first match is used. itemNum 0 gives the whole match, and a negative itemNum
		// makes group() throw.
		if(matcher.find()){
			if(itemNum > matcher.groupCount()){
				//指定的分组不存在，则返回"null"
				LOGGER.warn("传入的itemNum '{}'，大于 matcher.groupCount() = {}", itemNum,matcher.groupCount());
				return "null";
			}
			// A group that took no part in the match returns null, which append turns into the
			// text "null". That is the same text the failure paths return.
			stringBuilder.append(matcher.group(itemNum));
						
			return stringBuilder.toString();
		}
		//无匹配，则返回"null"
		LOGGER.warn("正则表达式 '{}'，无匹配。[原文]: {}", matcher.pattern().pattern(), content);
		return "null";
	}
	
	/**
	 * <font color="red">调用方法【itemNum为大于0的正整数】：</font><br>
	 * 1、setStaticItemsList(content,regex)：设置数据信息；<br>
	 * 2、getMatchItemByNum(itemNum)：返回第itemNum个匹配值，如果itemNum<=0或超出个数, 则抛出 java.lang.IndexOutOfBoundsException；<br>
	 * 3、clearMatchItemsList()：清除缓存数据。<br>
	 * 
	 * <p>
	 * 若缓存为null或为空，则<font color="red">返回字符串"null"</font><br>
	 * 
	 * @param itemNum
	 * @return
	 */
	public static synchronized String getMatchItemByNum(int itemNum){
		String content = null;
		if(matchItemsList == null || matchItemsList.isEmpty()){
			
			content = "null";
		}
		else{
			// itemNum is 1-based. 0 or a value past the list size throws
			// IndexOutOfBoundsException.
			content = matchItemsList.get(itemNum-1);
		}
		
		return content;
	}
	
	/**
	 * 设置静态成员变量：将 content 中所有匹配项的所有分组值按顺序存入缓存。
	 * 
	 * 
	 * @param content
	 * @param regex
	 */
	public static synchronized void setStaticItemsList(String content,String regex){
		//编译正则表达式
		Pattern pattern = Pattern.compile(regex);
		//创建匹配实例
		Matcher matcher = pattern.matcher(content);
		
		
		if(matchItemsList != null){
			//写入之前先清空旧数据
			matchItemsList.clear();
		}
		// Stores the groups of all matches as one flat list. "(\\w)=(\\d)" on "a=1,b=2" gives [a,
		// 1, b, 2], so item 3 is "b".
		matchItemsList = new ArrayList<String>();
		
		while(matcher.find()){
			for(int i=1; i<= matcher.groupCount(); i++){
				matchItemsList.add(matcher.group(i));
			}
		}
		
	}
	
	/**
	 * 清空静态成员变量数据，以应对多条正则。
	 * 
	 */
	public static synchronized void clearMatchItemsList(){
		//若集合不为空，则清空集合值
		if(matchItemsList !=null){
			// Leaves an empty, non-null list, so getMatchItemByNum then returns "null".
			matchItemsList.clear();
		}
	}
}
