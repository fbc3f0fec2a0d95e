/*
 * Parses XML text or files with dom4j into lists of plain maps. Each element's attributes become
 * string entries, and node elements also get a "value" list that getVals builds from their value
 * children. getZWaveNodeList wraps each node map in a ZWaveNode, while getZWaveNodeData returns
 * the raw maps and also pushes admin status into the application object. Every parse goes through
 * createReader, so external references are never loaded.
 */
package com.drarivex.util;

import com.drarivex.ha.frame.ZWaveNode;
import com.seltarel.cloud.SharedClassApp;

import java.io.File;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

public class XMLUtil {
	
	private static SAXReader createReader()
	{
		SAXReader reader = new SAXReader();
		// Any external DTD or entity reference resolves to empty input, so parsing never opens the
		// system id.
		reader.setEntityResolver(new EntityResolver() {
			public InputSource resolveEntity(String publicId, String systemId)
			{
				return new InputSource(new StringReader(""));
			}
		});
		return reader;
	}
	
	public static List<ZWaveNode> getZWaveNodeList(String xmlSrc) throws Exception
	{
		Document doc = createReader().read(new StringReader(xmlSrc));
		
		Element rootEle = doc.getRootElement();
		
		List<ZWaveNode> nodes = new ArrayList<ZWaveNode>();
		
		for (Object ele : rootEle.selectNodes("node"))
		{
			Map<String, Object> nodeData = new HashMap<String, Object>();
			
			// Attributes go in first, so a node attribute named value is replaced by the value
			// list put next.
			nodeData.putAll(XMLUtil.getAttr((Element) ele));
			
			nodeData.put("value", XMLUtil.getVals((Element) ele));
			
			nodes.add(new ZWaveNode(nodeData));
		}
		
		return nodes;
	}

	public static List<Map<String, Object>> getZWaveNodeData(String xmlSrc, SharedClassApp avaApp) throws Exception {

		Document doc = createReader().read(new StringReader(xmlSrc));

		Element rootEle = doc.getRootElement();

		List<Map<String, Object>> nodeDataList = new ArrayList<Map<String,Object>>();

		// Runs before the node loop. With several admin elements the last one sets the state, and
		// each is expected to carry an active attribute.
		for (Object ele : rootEle.selectNodes("admin"))
		{
			String active = ((Element)ele).attribute("active").getValue();
			String status = ((Element)ele).getStringValue();
			// Any case of "true" counts as active; anything else, including "yes", is inactive.
			avaApp.setIsActive(active.equalsIgnoreCase("true") );
			// The controller state is the admin element's whole text, including the text of its
			// descendants.
			avaApp.setControllerState(status);
		}

		for (Object ele : rootEle.selectNodes("node"))
		{
			Map<String, Object> data = new HashMap<String, Object>();
			
			data.putAll(XMLUtil.getAttr((Element) ele));

			data.put("value", XMLUtil.getVals((Element) ele));
			
			nodeDataList.add(data);
		}
		
		return nodeDataList;
	}
	
	public static List<Map<String, Object>> getVals(Element ele) throws Exception
	{
		List<Map<String, Object>> dataList = new ArrayList<Map<String,Object>>();
		
		for (Object value : ele.selectNodes("value"))
		{
			Map<String, Object> valMap = new HashMap<String, Object>();
			
			valMap.putAll(XMLUtil.getAttr((Element) value));
			
			// Values with "item" children keep the item list, others keep their trimmed text
			List<String> items = getItems((Element) value);

			if (items.size() > 0)
				valMap.put("item", items);
			else
				valMap.put("current", ((Element) value).getTextTrim());
			
			// Blank or whitespace-only help is left out, so the map has a help key only when there
			// is text to show.
			String help = getHelp((Element) value);
			if (!StringUtil.isEmptyString(help))
				valMap.put("help", help);

			dataList.add(valMap);
		}
		
		return dataList;
	}

	public static List<String> getItems(Element ele) throws Exception
	{
		List<String> items = new ArrayList<String>();
		
		for (Object item : ele.selectNodes("item"))
		{
			// getStringValue joins the text of the item and all its descendants.
			items.add(((Element) item).getStringValue());
		}
		
		return items;
	}
	
	public static String getHelp(Element ele) throws Exception
	{
		String help = "";
		
		// With several help children the last one wins; with none the result is "".
		for (Object item : ele.selectNodes("help"))
		{
			help = ((Element) item).getStringValue();
		}
		
		return help;
	}
	
	public static ArrayList<HashMap<String, String>> getImageData(File file) throws Exception
	{
		if (!file.exists())
		{
			throw new Exception("file " + file.getAbsolutePath() + " does not exist!");
		}
		
		SAXReader reader = createReader();
		Document doc = reader.read(file);

		@SuppressWarnings("rawtypes")
		Iterator iter = doc.selectNodes("image_list/image").iterator();
		
		ArrayList<HashMap<String, String>> dataList = new ArrayList<HashMap<String, String>>();
		
		while(iter.hasNext())
		{
			Element ele = (Element) iter.next();
			
			HashMap<String, String> data = XMLUtil.getAttr(ele);
			
			dataList.add(data);
		}
		
		return dataList;
	}

	public static HashMap<String, String> getAttr(Element ele) throws Exception
	{
		HashMap<String, String> attrMap = new HashMap<String, String>();
		
		Iterator<?> attrIter = ele.attributes().iterator();
		
		while(attrIter.hasNext())
		{
			Attribute attr = (Attribute) attrIter.next();
			
			attrMap.put(attr.getName(), attr.getValue());
		}
		return attrMap;
	}
}
