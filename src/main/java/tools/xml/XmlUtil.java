/*
 * Loads, queries, edits and saves one XML document with dom4j, keeping the parsed Document and its
 * root element as shared instance state. The loaders (the file-path factory, loadFromUrl,
 * loadFromResource, loadFromString, parseStringToXML) and createXMLFile set both fields, and most
 * other methods read them. Each parser comes from newSaxReader, which turns off external entities
 * and external DTD loading. Load failures are printed rather than thrown, so the fields stay null
 * or keep the previous document. A document must be loaded or created before getRootElement,
 * getElementFromRoot, getNodeByXpath(String), addElementUnderRoot, saveXMLFile or
 * formatXmlDocument will work. Element and attribute helpers act on any Element passed in, and
 * writing goes through saveXMLFile as pretty-printed UTF-8.
 */
package tools.xml;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.SAXReader;
import org.dom4j.io.XMLWriter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.SAXException;

/**
 * XML文件读写，获取子元素、属性，生成XML文件，格式化XML文件等。 可用于Action读、写Xml文件。
 *
 */
public class XmlUtil {

	private static final Logger logger = LoggerFactory.getLogger(XmlUtil.class);
	
	/**
	 * Null until a loader or createXMLFile succeeds, and replaced by each later successful load.
	 */
	private Document document = null;

	private Element rootElement = null;

	// 构造方法，使调用者有所感知。
	private XmlUtil() {
		// Leaves document and rootElement null, so one of the load methods or createXMLFile must
		// be called next.
		logger.info("感谢:{}","您正在使用XmlUtil工具类。");
	}

	// 必须通过该静态方法获得一个新的XmlUtil实例。
	public static XmlUtil getNewInstance() {
		return new XmlUtil();
	}

	private XmlUtil(String filePath) {
		document = loadXML(filePath);
		// loadXML returns null on any parse or I/O failure, so the root is only read from a real
		// document.
		rootElement = (document == null) ? null : document.getRootElement();
	}

	// 必须通过该静态方法获得一个新的XmlUtil实例。
	public static XmlUtil getXMLInstance(String filePath) {
		return new XmlUtil(filePath);
	}

	// 创建不解析外部实体的SAXReader。
	private SAXReader newSaxReader() {
		SAXReader saxReader = new SAXReader();
		// If the parser rejects a feature, the exception is printed and the reader is still
		// returned with whatever settings were applied before it.
		try {
			saxReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			saxReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			saxReader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		} catch (SAXException e) {
			e.printStackTrace();
		}
		return saxReader;
	}

	// 读入某文件夹中某xml文件
	private Document loadXML(String filename) {
		Document document = null;
		try {
			SAXReader saxReader = newSaxReader();
			// Any exception is caught here, so callers see a null document instead of an error.
			document = saxReader.read(new File(filename));
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return document;
	}

	/**
	 * 通过URL读取xml文件。
	 * 
	 * @param url
	 * 
	 */
	public void loadFromUrl(URL url) {
		try {
			SAXReader saxReader = newSaxReader();
			// If read throws, neither field is assigned, so the previous document and root stay in
			// place.
			document = saxReader.read(url);
			rootElement = document.getRootElement();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * 读取项目中存放在resource中的xml文件。
	 * @param resource
	 * 
	 */
	public void loadFromResource(String resource) {
		logger.info("loadFromResource has been called.");
		// Looks the name up through the system class loader, so the name is a classpath path
		// without a leading slash.
		InputStream inputStream = ClassLoader.getSystemResourceAsStream(resource);

		SAXReader saxReader = newSaxReader();
		// try-with-resources closes the stream after parsing, whether or not the read fails.
		try (InputStream is = inputStream) {
			document = saxReader.read(is);
		} catch (DocumentException | IOException e) {
			e.printStackTrace();
		}

		// A missing or malformed resource keeps the previous document, or none on a fresh instance.
		rootElement = (document == null) ? null : document.getRootElement();
	}
	
	public void loadFromString(String string, String charsetName) {
		InputStream is = null;
		try {
			// A null or empty charset falls back to the platform default encoding. An unknown
			// charset throws UnsupportedEncodingException, which the catch below prints, leaving
			// the fields unchanged.
			if((null == charsetName) || ("".contentEquals(charsetName))){
				is = new ByteArrayInputStream(string.getBytes());
			} else {
				is = new ByteArrayInputStream(string.getBytes(charsetName));	
			}
			 
			SAXReader saxReader = newSaxReader();
			document = saxReader.read(is);
			rootElement = document.getRootElement();
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			// The byte stream is closed in finally, so it is released even when parsing fails.
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * xml文件根节点
	 * 
	 * @return
	 */
	public Element getRootElement() {
		return rootElement;
	}

	/**
	 * 获得加载的XML文件的Document结构。
	 * 
	 * @return
	 */
	public Document getDocument() {
		return document;
	}

	/**
	 * 返回element节点下的所有子节点。
	 * 
	 * @return
	 */
	public List<Element> getAllSubElements(Element element) {
		return element.elements();
	}

	/**
	 * 返回nodeElement节点下名称为eleName的所有子节点，不存在时返回null。
	 * 
	 * @return
	 */
	public List<Element> getSubElementsByName(Element nodeElement, String eleName) {
		// Gives null rather than an empty list when no child has that name, so callers must
		// null-check.
		if (this.containsElement(nodeElement, eleName)) {
			return nodeElement.elements(eleName);
		} else {
			logger.error("<" + nodeElement.getName() + "> 的子元素中没有 <" + eleName + ">");
		}
		return null;
	}

	/**
	 * 根据标签Element的名称返回指定标签Element
	 * 
	 * @param path以.号分割的路径，例如：Members.Group.Member表示根据标签名称获得Element,Members是根标签，Group和Member分别是子标签名称。
	 * @return element , 没找到返回null。
	 */
	public Element getElementFromRoot(String path) {
		// On a fresh instance rootElement is null, and getElementByPath then walks nothing and
		// returns null.
		Element element = this.getElementByPath(rootElement, path);
		String absolutePath = (element == null) ? "" : element.getUniquePath();
		logger.info("返回绝对路径为：" + absolutePath + " 的Element对象。");
		return element;
	}

	/**
	 * 根据标签Element的名称返回指定标签Element
	 * 
	 * @param path以.号分割的路径，例如：Members.Group.Member表示根据标签名称获得Element,Members是根标签，Group和Member分别是子标签名称。
	 * @return element , 没找到返回null。
	 */
	public Element getElementByPath(Element element, String path) {
		// The first segment is skipped because it names the starting element itself. From root
		// <Members>, "Members.Group[1].Member" takes the second Group child (index is zero-based),
		// then its first Member child. A one-segment path only logs an error and returns the given
		// element unchanged.
		String[] pathArray = path.split("\\.");
		int count = 0;
		Element currEle = element;
		if (pathArray.length > 1) {
			String eleName = "";
			for (int i = 1; i < pathArray.length; i++) {
				if (pathArray[i].contains("[") && pathArray[i].contains("]")) {
					int indexStart = pathArray[i].indexOf("[");
					int indexEnd = pathArray[i].indexOf("]");
					eleName = pathArray[i].substring(0, indexStart);
					// A non-numeric index throws NumberFormatException, and one past the number of
					// matching children throws IndexOutOfBoundsException from get(count).
					count = Integer.parseInt(pathArray[i].substring(indexStart + 1, indexEnd));
					
					currEle = (currEle == null) ? null : currEle.elements(eleName).get(count);
				} else {
					// Once currEle is null it stays null for the remaining segments, and each of
					// them logs a missing element.
					currEle = (currEle == null) ? null : currEle.element(pathArray[i]);
				}

				if (currEle == null) {
					logger.error(
							"元素 " + pathArray[i] + " " + "不存在。");
				}
			}
		} else {
			logger.error(
					"您提供的Path路径=" + path + " " + "，不正确，请确认后重试");
		}
		String absolutePath = (currEle == null) ? "" : currEle.getUniquePath();
		logger.info("返回绝对路径为：" + absolutePath + " 的Element对象。");
		return currEle;
	}
	
	/**
	 * 根据Xpath浏览Xml，放回该Node实例。
	 */
	public Node getNodeByXpath(String xpathExpression) {
		// Needs a loaded document, and only the first match of the expression is returned.
		Node node = document.selectSingleNode(xpathExpression);
		logger.info("返回绝对路径为：" + ((node == null) ? "" : node.getUniquePath()) + " 的Node对象。");
		return node;
	}
	
	/**
	 * 根据Xpath浏览Xml文件，放回该Element实例。
	 */
	public Element getElementByXpath(Element nodeElement, String xpathExpression) {
		// If the first match is not an Element, for example an attribute, the cast throws
		// ClassCastException.
		Element element = (Element)nodeElement.selectSingleNode(xpathExpression);
		logger.info("返回绝对路径为：" + ((element == null) ? "" : element.getUniquePath()) + " 的Element对象。");
		return element;
	}
	
	/**
	 * 根据Xpath浏览Xml文件，放回该Node实例。
	 */
	public Node getNodeByXpath(Node currentNode, String xpathExpression) {
		Node node = currentNode.selectSingleNode(xpathExpression);
		logger.info("返回绝对路径为：" + ((node == null) ? "" : node.getUniquePath()) + " 的Node对象。");
		return node;
	}

	/**
	 * 标签Element是否包含子标签。
	 * 
	 * @param currentEle
	 * @param targetEleName
	 * @return
	 */
	public boolean containsElement(Element currentEle, String targetEleName) {
		// Matches on the local name from getName, so a prefixed child such as ns:item only matches
		// "item".
		List<Element> elementList = currentEle.elements().stream().filter(element -> {
			return targetEleName.contentEquals(element.getName());
		}).collect(Collectors.toList());

		if ((elementList != null) && (elementList.size() > 0)) {
			return true;
		}
		return false;
	}
	
	/**
	 * 标签Element是否包含一个或多个子标签。
	 * 
	 * @param currentEle
	 * @param targetEleNameArray
	 * @return true 为 所有子标签都存在，false为至少有一个子标签不存在。
	 */
	public boolean containsElements(Element currentEle, String... targetEleNameArray) {
		boolean flag = true; //若都存在，就返回真。
		List<String> yesList = new ArrayList<String>(); //对于存在的标签名称，放入yesList.
		List<String> noList = new ArrayList<String>(); //对于不存在的标签名称，放入noList.
		
		// An element with no children gives false even when no names are asked for, while no names
		// with at least one child gives true. Otherwise the names left in noList decide the answer.
		List<String> subEleNameList = currentEle.elements().stream().map(Element::getName).collect(Collectors.toList());

		if ((subEleNameList != null) && (subEleNameList.size() > 0)) {
			// For each target, the loop scans the children in order. A match adds the target to
			// yesList and stops the scan, and every non-matching child seen first adds the target
			// to noList. With children [a, b] and targets ["b", "c"], "b" first lands in noList on
			// a and then in yesList on b, while "c" lands only in noList.
			for (int i = 0; i < targetEleNameArray.length; i++) {
				for (String tempEleName : subEleNameList) {
					if (targetEleNameArray[i].contentEquals(tempEleName)){
						if (!yesList.contains(tempEleName)) {
							yesList.add(tempEleName);
						}
						break; //该次循环，查找成功，继续下次循环。
					} else {
						if (!noList.contains(targetEleNameArray[i]) && !yesList.contains(targetEleNameArray[i])) { //若不存在列表中，也不在存在列表中，加入不存在列表。
							noList.add(targetEleNameArray[i]);
						}
					}
				}
			}
			
			//根据包含的元素名称，清除不包含列表。
			for(String yesEleName : yesList) {
				// This cleanup is needed because a target enters noList before its match is
				// reached. In the example above it removes "b", leaving ["c"], so the result is
				// false.
				if (noList.contains(yesEleName)) {
					noList.remove(yesEleName);
				}
			}
			flag = noList.isEmpty(); //noList非空时，非所有需要的子标签都存在。
			
			logger.info("<" + currentEle.getName() + "> 标签 " + "包含的子标签有：" + yesList.toString());
			logger.info("<" + currentEle.getName() + "> 标签 " + "不包含的子标签有：" + noList.toString());
		} else {
			flag = false;
			logger.info("<" + currentEle.getName() + "> 标签 " + "不包含任何子标签。");
		}
		
		return flag;
	}
	

	/**
	 * 根据attributeName属性名称，返回该属性的属性值，属性不存在时返回null。
	 * 
	 * @param currentElement
	 * @param attributeName
	 * @return
	 */
	public String getAttributeValue(Element currentElement, String attributeName) {
		// Returns null when the element has no attribute of that name.
		return currentElement.attributeValue(attributeName);
	}

	/**
	 * 标签Element是否拥有特定名称的XML属性。
	 * 
	 * @param currentElement
	 * @param attributeName
	 * @return
	 */
	public boolean containsAttribute(Element currentElement, String attributeName) {
		return (currentElement.attribute(attributeName) != null);
	}

	/**
	 * 标签Element是否拥有多个特定名称的XML属性。
	 * 
	 * @param currentElement
	 * @param attributeArray 属性名称数组。
	 * @return true，存在所有属性（attributeArray）, false 只要有1个特定的属性（attributeArray）不存在，就返回false。
	 */
	public boolean containsAttributes(Element currentElement, String... attributeArray) {
		// An empty name array leaves flag true. Every name is checked, even after one is missing,
		// so both log lines list all of them.
		boolean flag = true; // 若所有属性都存在，返回flag为真。

		List<String> yesList = new ArrayList<String>(); //存在的属性，放入yesList列表中。
		List<String> noList = new ArrayList<String>(); // 不存在的属性，放入noList列表中。

		for (String attrName : attributeArray) {
			if (currentElement.attribute(attrName) != null) {
				yesList.add(attrName);
			} else {
				noList.add(attrName);
				flag = false;
			}
		}

		logger.info("包含的属性有：" + yesList.toString());
		logger.info("不含的属性有：" + noList.toString());
		return flag;
	}

	/**
	 * 返回标签Element的所有属性，及其属性值。
	 * 
	 * @param currentElement
	 * @return Map<String, String> attributesMap
	 */
	public Map<String, String> getAttributeInfo(Element currentElement) {
		Map<String, String> attributeMap = new HashMap<String, String>();

		Iterator<Attribute> iterator = currentElement.attributeIterator();
		Attribute tempAttr = null;
		while (iterator.hasNext()) {
			tempAttr = iterator.next();
			// Keys are qualified names such as "xsi:type". A HashMap does not keep the attributes'
			// document order.
			attributeMap.put(tempAttr.getQualifiedName(), tempAttr.getValue());
		}
		return attributeMap;
	}

	/**
	 * 创建XML文件的根标签。
	 * 
	 * @param rootElementName
	 * @param xmlFilePath
	 * @throws UnsupportedEncodingException
	 * @throws FileNotFoundException
	 */
	public boolean createXMLFile(String rootElementName, String xmlFilePath)
			throws FileNotFoundException, UnsupportedEncodingException, DocumentException {
		// Replaces any loaded document and root, so earlier unsaved changes are dropped.
		document = DocumentHelper.createDocument();
		rootElement = document.addElement(rootElementName);
		rootElement.setText(""); //设置该Element标签的内容。
		// The result and any FileNotFoundException come from saveXMLFile. Nothing here throws
		// DocumentException.
		return this.saveXMLFile(xmlFilePath);
	}

	/**
	 * 将XML字符串解析为文档，并保存到xmlFilePath文件中。
	 * 
	 * @param stringValue
	 * @param xmlFilePath
	 * @return
	 */
	public boolean parseStringToXML(String stringValue, String xmlFilePath) {
		boolean flag = true;
		try {
			// Reading from a StringReader parses characters directly, so no charset conversion
			// applies. If parsing succeeds but saving fails, the fields already hold the new
			// document while the result is false.
			document = newSaxReader().read(new StringReader(stringValue));
			rootElement = document.getRootElement();
			flag = saveXMLFile(xmlFilePath);
		} catch (DocumentException e) {
			e.printStackTrace();
			flag = false;
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			flag = false;
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			flag = false;
		}
		return flag;
	}

	/**
	 * 向document中添加根元素。
	 * 
	 * @return element
	 */
	public Element addElementUnderRoot(String elementName) {
		// rootElement is not updated by this call, so getRootElement keeps its earlier value,
		// which is null on a fresh instance.
		return this.document.addElement(elementName);
	}

	/**
	 * 向currentElement标签Element中添加新元素。
	 * 
	 * @param elementName
	 * @return element
	 */
	public Element addElement(Element currentElement, String elementName, String elementValue) {

		// The new child is appended after any existing children of currentElement.
		Element newElement = currentElement.addElement(elementName);

		newElement.setText(elementValue);
		
		return newElement;
	}

	/**
	 * 更新标签Element的内容。
	 * 
	 * @param targetElement 当前元素标签
	 * @param newText 新的内容
	 * @return element 返回更新内容后的元素。
	 */
	public Element updateElementText(Element targetElement, String newText) {

		targetElement.setText(newText);

		return targetElement;
	}

	/**
	 * 标签Element添加新属性，及其属性值。
	 * 
	 * @param currentElement
	 * @param attributeName
	 * @param attributeValue
	 */
	public Element addAttribute(Element currentElement, String attributeName, String attributeValue) {
		// dom4j returns the element itself here, so further addAttribute calls can be chained on
		// the result.
		return currentElement.addAttribute(attributeName, attributeValue);
	}

	/**
	 * 修改标签Element的已有属性值。 必须要为已有属性值，否则，就会抛出空指针异常。
	 * 
	 * @param currentElement
	 * @param attributeName
	 * @param attributeValue
	 */
	public void modifyAttribute(Element currentElement, String attributeName, String attributeValue) {
		currentElement.attribute(attributeName).setValue(attributeValue);
	}

	/**
	 * 将文档document保存到新的xml文件中。
	 * 
	 * @param destXmlFilePath
	 * @return true为写入成功
	 * @throws UnsupportedEncodingException
	 * @throws FileNotFoundException
	 */
	public boolean saveXMLFile(String destXmlFilePath) throws FileNotFoundException, UnsupportedEncodingException {
		// Writes whatever document currently holds, so a load or createXMLFile must come first.
		return this.wirteToXMLFile(document, destXmlFilePath);
	}

	/**
	 * 将给定的XML文档document写入新的文件destXmlFilePath中。
	 * 
	 * @param document
	 * @param destXmlFilePath
	 * @throws UnsupportedEncodingException
	 * @throws FileNotFoundException
	 */
	private boolean wirteToXMLFile(Document document, String destXmlFilePath)
			throws FileNotFoundException, UnsupportedEncodingException {
		boolean flag = true;

		// 将document保存到新的xml文件中
		FileOutputStream fos = new FileOutputStream(destXmlFilePath);
		// The stream and the format both use UTF-8, so the encoding named in the XML declaration
		// matches the bytes written.
		OutputStreamWriter osw = new OutputStreamWriter(fos, "UTF-8");

		// 格式化xml文件输出。
		OutputFormat format = OutputFormat.createPrettyPrint();
		format.setEncoding("UTF-8"); // 设置编码格式。

		// 保存xml文件。
		XMLWriter writer = new XMLWriter(osw, format);
		try {
			writer.write(document);
		} catch (IOException e) {
			e.printStackTrace();
			flag = false;
		} finally {
			try {
				// Closing the XMLWriter flushes and closes the underlying writer and file stream.
				// It runs even after a failed write, which still makes the method return false.
				writer.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		return flag;
	}

	/**
	 * Format the loaded document with the pretty-print format of DOM4J and the
	 * given charset.
	 *
	 * @param charsetName
	 *            output charset, ignored when null or empty.
	 * @return formatted XML string
	 * @throws IOException
	 */
	public String formatXmlDocument(String charsetName) throws IOException {
		OutputFormat format = OutputFormat.createPrettyPrint();

		// Output goes to a StringWriter as characters, so the charset only changes the encoding
		// named in the XML declaration.
		if ((null != charsetName) && (!"".contentEquals(charsetName))) {
			format.setEncoding(charsetName);
		}

		StringWriter writer = new StringWriter();
		XMLWriter xmlWriter = new XMLWriter(writer, format);
		xmlWriter.write(document);
		// Closing flushes the writer so that the returned string holds the whole document.
		xmlWriter.close();

		return writer.toString();
	}

	/**
	 * 格式化未格式过的XML字符串。
	 * 
	 * @param unformatedXmlWithSpace
	 * @return
	 */
	public String formatXmlString(String unformatedXmlWithSpace) {
		String result = "";

		// Input without "> " gives an empty string. "<a> <b>x</b> </a>" becomes "<a>\n <b>x</b>\n
		// </a>", and then a newline is inserted before the last "</", giving "<a>\n <b>x</b>\n
		// \n</a>".
		if (unformatedXmlWithSpace.contains("> ")) {
			result = unformatedXmlWithSpace.replace("> ", ">\n ");
			// If the input holds "> " but no "</", posLast is -1 and subSequence(0, -1) throws
			// StringIndexOutOfBoundsException.
			int posLast = result.lastIndexOf("</");
			StringBuilder stringBuilder = new StringBuilder();
			stringBuilder.append(result.subSequence(0, posLast)).append("\n")
					.append(result.substring(posLast));
			return stringBuilder.toString();
		} else {
			return "";
		}
	}
}
