package com.calvetro.csveditor.model;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathFactory;

import org.apache.commons.io.FileUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Holds one DOM of the worksheet file, parsed once in the constructor. Every read queries this
 * in-memory copy, and every save rewrites the whole file from it, so changes made to the file by
 * other means are not seen and are overwritten on the next save.
 */
public class WorksheetXmlManager {
	
	//path to the xml file
	private File worksheetFile;
	
	//DOM Parser
	private DocumentBuilderFactory domFactory;
	private DocumentBuilder builder;
	private Document doc;
	
	public WorksheetXmlManager() throws ParserConfigurationException, SAXException, IOException{
		String userHome = System.getProperty("user.home");
		worksheetFile = new File(userHome+File.separator+"GPRO_worksheet.xml");
		
		// First run writes an empty root, so getSiteList returns an empty array rather than null.
		// If creation fails, the parse below throws.
		if(!worksheetFile.exists())
			this.createNewWorksheetFile();
		
		domFactory = DocumentBuilderFactory.newInstance();
		domFactory.setNamespaceAware(true); // never forget this!
		// With this feature set, a worksheet file containing a DOCTYPE is rejected and the
		// constructor throws SAXException.
		domFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		builder = domFactory.newDocumentBuilder();
		doc = builder.parse(worksheetFile.getAbsolutePath());	
	}
	
	private boolean createNewWorksheetFile(){
		try{
			worksheetFile.createNewFile();
			FileUtils.writeStringToFile(worksheetFile, "<?xml version=\"1.0\" encoding=\"UTF-8\"?><worksheets></worksheets>");
			return true;
		}
		catch(Exception ex){
			return false;
		}
	}
	
	/**
	 * This method returns a String[] array with the ids of the worksheets in the worksheet xml file.
	 * @return the worksheet ids, or null if an error occurred
	 */
	public String[] getSiteList(){
		ArrayList<String> listSites = new ArrayList<String>();
		
		XPathFactory factory = XPathFactory.newInstance();
		XPath xpath = factory.newXPath();
		String expression = "/worksheets/worksheet/@id";
		try{
			XPathExpression expr = xpath.compile(expression);
			Object result = expr.evaluate(doc, XPathConstants.NODESET);
			NodeList nodes = (NodeList)result;
			for(int i=0; i < nodes.getLength(); i++){				
				listSites.add(nodes.item(i).getTextContent());				
			}
		}
		catch(Exception ex){
			ex.printStackTrace();
			return null;
		}
		// No worksheets gives an empty array. Null means an exception occurred.
		return listSites.toArray(new String[listSites.size()]);
	}
	
	/**
	 * returns the 0 based index of the worksheet with the specified file name.
	 * Returns -1 if not found
	 * @param fileName
	 * @return
	 */
	public int getIndexForWorksheetFile(String fileName){
		XPathFactory factory = XPathFactory.newInstance();
		XPath xpath = factory.newXPath();
		String expression = "/worksheets/worksheet/@id";
		try{
			XPathExpression expr = xpath.compile(expression);
			Object result = expr.evaluate(doc, XPathConstants.NODESET);
			NodeList nodes = (NodeList)result;
			for(int i=0; i < nodes.getLength(); i++){				
				// Positions count only worksheets that carry an id attribute. The comparison
				// ignores case.
				if(nodes.item(i).getTextContent().equalsIgnoreCase(fileName))
					return i;
			}
		}
		catch(Exception ex){
			ex.printStackTrace();			
		}
		return -1;
	}
	
	/**
	 * returns the 0 based index of the worksheet with the specified fasta file name.
	 * Returns -1 if not found.
	 * 
	 * @param fileName
	 * @return
	 */
	public int getIndexForAssociatedFile(String fileName){
		XPathFactory factory = XPathFactory.newInstance();
		XPath xpath = factory.newXPath();
		String expression = "/worksheets/worksheet/fasta";
		try{
			XPathExpression expr = xpath.compile(expression);
			Object result = expr.evaluate(doc, XPathConstants.NODESET);
			NodeList nodes = (NodeList)result;
			for(int i=0; i < nodes.getLength(); i++){				
				// Positions count fasta elements, not worksheets. The result equals the worksheet
				// position only when every earlier worksheet has exactly one fasta child. The
				// comparison ignores case.
				if(nodes.item(i).getTextContent().equalsIgnoreCase(fileName))
					return i;
			}
		}
		catch(Exception ex){
			ex.printStackTrace();			
		}
		return -1;
	}
	
	/**
	 * This method returns the text value of a single tag of the worksheet with the given id. In order to get
	 * text value from a <description> tag, pass "description" as tag parameter.
	 * @param worksheetPath
	 * @param tag
	 * @return the text value, or null if an error occurred
	 */
	public String getSiteInfoByName(String worksheetPath, String tag){
		XPathFactory factory = XPathFactory.newInstance();
		XPath xpath = factory.newXPath();
		// The resolver returns the argument for any variable name, so $id binds to it. Because the
		// name is a bound value and not part of the expression text, quotes or brackets in it
		// cannot break the expression.
		xpath.setXPathVariableResolver(variableName -> worksheetPath);
		String expression = "/worksheets/worksheet[@id=$id]/"+tag;
		try{
			XPathExpression expr = xpath.compile(expression);
			// A STRING result is "" when nothing matches, so an unknown id or tag gives "", not
			// null. Null means only that an exception occurred.
			Object result = expr.evaluate(doc, XPathConstants.STRING);
			return result.toString();			
		}
		catch(Exception ex){
			return null;
		}
	}
	
	/**
	 * Returns the value of a tag from the worksheet with 0-based index.
	 * @param index 0-based index
	 * @param tag tag whose value is required
	 * @return the text value, or null if an error occurred
	 */
	public String getSiteInfoByIndex(int index, String tag){
		XPathFactory factory = XPathFactory.newInstance();
		XPath xpath = factory.newXPath();
		// XPath positions start at 1, so index 0 selects worksheet[1].
		String expression = "/worksheets/worksheet["+(index+1)+"]/"+tag;
		try{
			XPathExpression expr = xpath.compile(expression);
			Object result = expr.evaluate(doc, XPathConstants.STRING);
			return result.toString();			
		}
		catch(Exception ex){
			return null;
		}
	}
	
	/**
	 * Method to return array of associated column indices for a worksheet of given name.
	 *  
	 * @param worksheetName 
	 * @return the associated column indices, or null if an error occurred
	 */
	public int[] getAssociatedColumnIndices(String worksheetName){
		ArrayList<Integer> listIndices = new ArrayList<Integer>();
		
		XPathFactory factory = XPathFactory.newInstance();
		XPath xpath = factory.newXPath();
		xpath.setXPathVariableResolver(variableName -> worksheetName);
		String expression = "/worksheets/worksheet[@id=$id]/associatedIndices/associatedIndex";
		try{
			XPathExpression expr = xpath.compile(expression);
			Object result = expr.evaluate(doc, XPathConstants.NODESET);
			NodeList nodes = (NodeList)result;
			for(int i=0; i < nodes.getLength(); i++){				
				// One non-integer entry makes parseInt throw, and the whole method returns null.
				listIndices.add(Integer.parseInt(nodes.item(i).getTextContent()));				
			}
			
			int[] arrayIndices = new int[listIndices.size()];
			int c = 0;
			for(int i : listIndices)
				arrayIndices[c++] = i;
			return arrayIndices;
		}
		catch(Exception ex){
		}
		return null;
	}
	
	/**
	 * Modifies an existing worksheet by updating its path node and its id attribute. It takes old worksheet name
	 *  as first parameter and new details as other parameters. Returns true if successfully updated, false otherwise.
	 * @param worksheetName
	 * @param worksheetNameNew
	 * @param path
	 * @param associatedColumnIndices
	 * @return
	 */
	public boolean saveSiteInfo(String worksheetName, String worksheetNameNew, String path, int[] associatedColumnIndices){
		XPathFactory factory = XPathFactory.newInstance();
		XPath xpath = factory.newXPath();
		xpath.setXPathVariableResolver(variableName -> worksheetName);
		//modify worksheet path
		String expression = "/worksheets/worksheet[@id=$id]/path";
		try{
			XPathExpression expr = xpath.compile(expression);
			// Path and id are matched by the old name, so the path is changed before the rename.
			// Once the id is renamed, lookups by the old name find nothing. If no worksheet has
			// this id, the node is null, the call throws, and the method returns false.
			Object result = expr.evaluate(doc, XPathConstants.NODE);
			Node n = (Node)result;
			if(n == null){
				Node w = (Node)xpath.compile("/worksheets/worksheet[@id=$id]").evaluate(doc, XPathConstants.NODE);
				n = w.appendChild(doc.createElement("path"));
			}
			n.setTextContent(path);
			
			//get the fasta node of the worksheet
			expression = "/worksheets/worksheet[@id=$id]/fasta";
			expr = xpath.compile(expression);
			result = expr.evaluate(doc, XPathConstants.NODE);
			n = (Node)result;
			
			//rename worksheetName
			expression = "/worksheets/worksheet[@id=$id]";
			expr = xpath.compile(expression);
			result = expr.evaluate(doc, XPathConstants.NODE);
			n = (Node)result;
			Element e = (Element)n;
			e.setAttribute("id", worksheetNameNew);
			
			// Changes stay in the in-memory document even when writing fails, and any later
			// successful save writes them out.
			if(saveXmlFile(doc))
				return true;
			else
				return false;
			
		}
		catch(Exception ex){
			return false;
		}
	}
	
	/**
	 * This method updates the xml file with the new value. Make sure correct value of tag is supplied as parameter.
	 * @param index 0-based index for the worksheet
	 * @param tag tag whose value is to be updated
	 * @param value new value of the tag
	 * @return true if value is successfuly saved to the file, false otherwise
	 */
	public boolean saveSiteTagByIndex(int index, String tag, String value){
		XPathFactory factory = XPathFactory.newInstance();
		XPath xpath = factory.newXPath();
		String expression = "/worksheets/worksheet["+(index+1)+"]/"+tag;
	
		try{
			XPathExpression expr = xpath.compile(expression);
			// If no node matches, node is null, the next line throws, and the method returns
			// false.
			Node node = (Node)expr.evaluate(doc, XPathConstants.NODE);
			node.setTextContent(value);
			
			if(saveXmlFile(doc))
				return true;
			else{
				System.err.println("saveSiteTagByIndex() -> Failed saving xml file");
				return false;
			}
				
		}
		catch(Exception ex){
			return false;
		}
	}
	
	
	
	/**
	 * This method saves the DOM to the file specified by worksheetFile. Returns true if document is successfully saved to the xml file.
	 * 
	 * @return
	 */
	public boolean saveXmlFile(Document doc){
		TransformerFactory transformerFactory = TransformerFactory.newInstance();
		
		try{
			Transformer transformer = transformerFactory.newTransformer();
			// Indentation only affects layout. The readers here use text content of leaf elements.
			transformer.setOutputProperty(OutputKeys.INDENT, "yes");
			DOMSource source = new DOMSource(doc);
			// The output replaces the whole file contents.
			StreamResult result = new StreamResult(worksheetFile);
			transformer.transform(source, result);
			return true;
			
		}
		catch(Exception ex){
			return false;
		}	
	}
	
	/**
	 * This method deletes the worksheet with the name specified in worksheetName String. Returns true if it is successfully deleted, false if it is not found
	 * or an expeption occured.
	 * @param worksheetName
	 * @return
	 */
	public boolean deleteSite(String worksheetName){
		XPathFactory factory = XPathFactory.newInstance();
		XPath xpath = factory.newXPath();
		xpath.setXPathVariableResolver(variableName -> worksheetName);
		
		//Get worksheet with the given name.
		String expression = "/worksheets/worksheet[@id=$id]";
		try{
			XPathExpression expr = xpath.compile(expression);
			Object result = expr.evaluate(doc, XPathConstants.NODE);
			Node n = (Node)result;
			Node parent = n.getParentNode();
			// Only the first worksheet with this id is removed. An unknown id makes n null, and
			// the method returns false.
			parent.removeChild(n);
			
			if(saveXmlFile(doc))
				return true;
			else{
				System.err.println("Error in WorkskeetXmlManager.deleteSite()");
				return false;
			}
		}
		catch(Exception ex){
			return false;
		}
	}
	
	/**
	 * This method adds a worksheet with the given path to the worksheet xml file located at
	 * worksheetFile. Returns true if the worksheet is successfully added and false if some error occurs.
	 * @param worksheetPath
	 * @param fastaPath
	 * @param associatedColumnIndices
	 * @param separator
	 * @return
	 */
	public boolean addSite(String worksheetPath, String fastaPath, int[] associatedColumnIndices, String separator){
		XPathFactory factory = XPathFactory.newInstance();
		XPath xpath = factory.newXPath();		
		String expression = "/worksheets";
		
		try{
			XPathExpression expr = xpath.compile(expression);
			Object result = expr.evaluate(doc, XPathConstants.NODE);
			Node parent = (Node)result;
			//create new children node
			Element worksheetElement = doc.createElement("worksheet");
			worksheetElement.setAttribute("id", worksheetPath);
			// New worksheets start non-default, so adding one never moves the current default.
			worksheetElement.setAttribute("default", "false");	//default is false
			parent.appendChild(worksheetElement);
			
			//add fasta path to worksheet tag
			Element fastaElement = doc.createElement("fasta");
			fastaElement.setTextContent(fastaPath);
			worksheetElement.appendChild(fastaElement);
			
			//add associated indices
			Element associatedIndicesElement = doc.createElement("associatedIndices");						
			worksheetElement.appendChild(associatedIndicesElement);
			
			for(int index : associatedColumnIndices){
				Element associatedIndexElement = doc.createElement("associatedIndex");
				associatedIndexElement.setTextContent(String.valueOf(index));
				associatedIndicesElement.appendChild(associatedIndexElement);
			}
			
			Element separatorElement = doc.createElement("separator");
			separatorElement.setTextContent(separator);
			worksheetElement.appendChild(separatorElement);
						
			if(saveXmlFile(doc))
				return true;
			else{
				return false;
			}
		}
		catch(Exception ex){
			return false;
		}	
	}
	
	/**
	 * This method sets the worksheet with the given name as default and removes any previously
	 * set default from any other worksheet, if exists.
	 * This method returns true if the worksheet is successfully set to default and false if it is not found or saving fails.
	 * @param worksheetName worksheet that is to be set default
	 * @return
	 */
	public boolean setDefaultSite(String worksheetName){
		XPathFactory factory = XPathFactory.newInstance();
		XPath xpath = factory.newXPath();
		
		//remove default attribute from all sites
		String expression = "/worksheets/worksheet";
		try{
			XPathExpression expr = xpath.compile(expression);
			Object nodeset = expr.evaluate(doc, XPathConstants.NODESET);
			NodeList nodeList = (NodeList)nodeset;
			// Every default flag is cleared before the target is looked up. If the id is not
			// found, all worksheets are left non-default in memory, and the method returns false
			// without saving.
			for(int i=0; i < nodeList.getLength(); i++){
				Node n = nodeList.item(i);
				Element worksheetElement = (Element)n;
				worksheetElement.setAttribute("default", "false");
			}
		}
		catch(Exception ex){
			return false;
		}
		
		//get the element with the given site and set it default
		xpath.setXPathVariableResolver(variableName -> worksheetName);
		expression = "/worksheets/worksheet[@id=$id]";
		try{
			XPathExpression expr = xpath.compile(expression);
			Object result = expr.evaluate(doc, XPathConstants.NODE);
			Node parent = (Node)result;
			Element defaultElement = (Element)parent;
			//set default worksheet
			defaultElement.setAttribute("default", "true");
			
			if(saveXmlFile(doc))
				return true;
			else{
				System.err.println("WorksheetXmlManager.setDefaultSite()");
				return false;
			}
		}
		catch(Exception ex){
			return false;
		}
	}	
	/**
	 * Returns the id of the default worksheet. If none is marked as default, the first worksheet is made default.
	 * @return the id of the default worksheet, or null if there is none or an error occurred
	 */
	public String getDefaultSite(){
		XPathFactory factory = XPathFactory.newInstance();
		XPath xpath = factory.newXPath();
		// If several worksheets are marked, the first in document order wins.
		String expression = "/worksheets/worksheet[@default='true']";		
		try{
			XPathExpression expr = xpath.compile(expression);
			Object node = expr.evaluate(doc, XPathConstants.NODE);
			// No default marked: the first worksheet gets the flag, in memory only.
			if(node == null)
				return this.setFirstAsDefault();
			
			Node nodeDefault = (Node)node;
			Element e = (Element)nodeDefault;
			return e.getAttribute("id");
		}
		catch(Exception ex){
		}
		return null;
	}
	
	/**
	 * returns the worksheet xml file
	 * @return
	 */
	public File getSiteFile(){
		return worksheetFile;
	}
	
	/**
	 * This method marks the first worksheet as default and returns its id.
	 * @return the id of the first worksheet, or null if there is none
	 */
	private String setFirstAsDefault(){
		//selects the first worksheet
		XPathFactory factory = XPathFactory.newInstance();
		XPath xpath = factory.newXPath();
		String expression = "/worksheets/worksheet[1]";		
		try{
			XPathExpression expr = xpath.compile(expression);
			Object node = expr.evaluate(doc, XPathConstants.NODE);
			if(node == null)//no worksheet present
				return null;
			
			Element e = (Element)node;
			// This flag is not written to the file here. It reaches disk only with the next save.
			e.setAttribute("default", "true");		//set the default
			return e.getAttribute("id");
		}
		catch(Exception ex){
		}
		return null;
	}
	
}
