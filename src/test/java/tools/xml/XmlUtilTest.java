/*
 * Exercises XmlUtil on one small members document loaded from a file, a string, a URL and the
 * classpath. It then creates, edits, saves and reloads a document of its own. Dotted paths from
 * the root count siblings from zero, as Group[1] finding bob shows, while XPath counts from one,
 * as Member[2] finding cat shows.
 */
package tools.xml;

import static org.testng.Assert.assertEquals;
import static org.testng.Assert.assertFalse;
import static org.testng.Assert.assertNull;
import static org.testng.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.dom4j.Element;
import org.testng.annotations.Test;

public class XmlUtilTest {
    /**
     * Two Group elements, the second holding two Members and a size attribute, followed by an
     * Owner. The indexed lookups below depend on this order.
     */
    private static final String MEMBERS = "<Members><Group name=\"a\"><Member>ann</Member></Group>"
            + "<Group name=\"b\" size=\"2\"><Member>bob</Member><Member>cat</Member></Group><Owner>ann</Owner></Members>";

    @Test
    public void loadsFromEverySourceAndWalksByPathAndXpath() throws Exception {
        File file = File.createTempFile("members", ".xml");
        Files.write(file.toPath(), MEMBERS.getBytes("UTF-8"));
        XmlUtil fromFile = XmlUtil.getXMLInstance(file.getPath());
        XmlUtil fromString = XmlUtil.getNewInstance();
        fromString.loadFromString(MEMBERS, "UTF-8");
        XmlUtil fromUrl = XmlUtil.getNewInstance();
        fromUrl.loadFromUrl(file.toURI().toURL());
        XmlUtil fromResource = XmlUtil.getNewInstance();
        fromResource.loadFromResource("mapper/UserMapper.xml");
        assertEquals(fromResource.getRootElement().attributeValue("namespace"), "c3p0_user");
        XmlUtil missing = XmlUtil.getNewInstance();
        // A missing resource leaves the instance with a null root rather than throwing.
        missing.loadFromResource("mapper/Missing.xml");
        assertNull(missing.getRootElement());

        for (XmlUtil xml : new XmlUtil[]{fromFile, fromString, fromUrl}) {
            // Any missing step in a dotted path yields null.
            assertEquals(xml.getElementFromRoot("Members.Group[1].Member").getText(), "bob");
            assertNull(xml.getElementFromRoot("Members.Nothing.Member"));
        }
        XmlUtil xml = fromFile;
        Element root = xml.getRootElement();
        assertEquals(xml.getNodeByXpath("//Group[@name='b']/Member[2]").getText(), "cat");
        Element groupA = xml.getElementByXpath(root, "Group[@name='a']");
        assertEquals(xml.getNodeByXpath(groupA, "Member").getText(), "ann");
        assertNull(xml.getNodeByXpath("//Nothing"));
        assertNull(xml.getElementByXpath(root, "Nothing"));
        assertNull(xml.getNodeByXpath(groupA, "Nothing"));
        // Only direct children are searched, so Member, which sits under Group, is not found from
        // the root, and the result is null rather than an empty list.
        assertEquals(xml.getSubElementsByName(root, "Group").size(), 2);
        assertNull(xml.getSubElementsByName(root, "Member"));

        assertTrue(xml.containsElement(root, "Group"));
        // Element names match case-sensitively.
        assertFalse(xml.containsElement(root, "group"));
        assertTrue(xml.containsElements(root, "Group", "Owner"));
        // Every listed name must be present for containsElements to return true.
        assertFalse(xml.containsElements(root, "Owner", "Missing"));
        Element groupB = xml.getElementFromRoot("Members.Group[1]");
        assertTrue(xml.containsAttribute(groupB, "size"));
        assertTrue(xml.containsAttributes(groupB, "name", "size"));
        // Group a has no size attribute, so the pair check fails.
        assertFalse(xml.containsAttributes(groupA, "name", "size"));
        assertEquals(xml.getAttributeInfo(groupB).get("size"), "2");
        assertEquals(xml.getAttributeValue(groupB, "name"), "b");
    }

    @Test
    public void createsModifiesSavesAndFormats() throws Exception {
        File dir = Files.createTempDirectory("xml").toFile();
        String path = new File(dir, "new.xml").getPath();
        XmlUtil xml = XmlUtil.getNewInstance();
        // The edits below are checked only after saveXMLFile writes them and the file is reloaded.
        assertTrue(xml.createXMLFile("Config", path));
        Element item = xml.addElement(xml.getRootElement(), "Item", "one");
        xml.addAttribute(item, "id", "1");
        xml.modifyAttribute(item, "id", "2");
        xml.updateElementText(item, "two");
        assertTrue(xml.saveXMLFile(path));

        XmlUtil saved = XmlUtil.getXMLInstance(path);
        Element savedItem = saved.getElementFromRoot("Config.Item");
        assertEquals(savedItem.getText(), "two");
        assertEquals(savedItem.attributeValue("id"), "2");
        assertTrue(saved.formatXmlDocument("GBK").startsWith("<?xml version=\"1.0\" encoding=\"GBK\"?>"));
        // A null encoding still pretty-prints, indenting child elements by two spaces.
        assertTrue(saved.formatXmlDocument(null).contains("\n  <Item id=\"2\">two</Item>"));

        String parsedPath = new File(dir, "parsed.xml").getPath();
        assertTrue(xml.parseStringToXML("<a><b>x</b></a>", parsedPath));
        assertEquals(XmlUtil.getXMLInstance(parsedPath).getElementFromRoot("a.b").getText(), "x");
        // Unclosed tags fail to parse, and the method returns false.
        assertFalse(xml.parseStringToXML("<a><b>", parsedPath));

        assertEquals(xml.formatXmlString("<a> <b>x</b> </a>"), "<a>\n <b>x</b>\n \n</a>");
        assertEquals(xml.formatXmlString("<a><b>x</b></a>"), "");
    }
}
