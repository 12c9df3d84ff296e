package com.minevel.LocalContentSources;

import com.minevel.GenericViews.GenericViewController;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

/**
 * Subclasses fill parsedElements and parsedSections in retrieve() and then call respond(), which
 * makes one output per chosen template for each element and hands the results to the delegate,
 * which must be a GenericViewController.
 */
public abstract class LocalContentSource {
	public Object delegate; //The radiocontroller table viewcontroller most likely; the source passes the element to them to report the elements parsed
	public HashMap<String, Object> configs; //Configuration for the specific source
	public String params; //Parameters of the source, String only, complex params can be split (separator :: )
	public String [] replaceables; //Element keys to search for replacements from the source elements to the parsed template
	public String source; //The source identifying keyword
	public ArrayList<HashMap<String, Object>> elements; //Source elements
	public ArrayList<HashMap<String, Object>> templ; //Templates to apply (in order of repetition, so they can be given back from first to last safely)
	
	public ArrayList<HashMap<String, Object>> parsedElements=new ArrayList<HashMap<String, Object>>();
	public ArrayList<HashMap<String, Object>> parsedSections=new ArrayList<HashMap<String, Object>>();
	
	//This method will retrieve and assign the elements, then continue with the respond() call
	public void retrieve(){
		respond();
	}
	
	//Replace all the fields in the templates with the fields from the different elements of the source and return the result (this has to be called after a retrieve call)
	public void respond(){
		ArrayList<HashMap<String, Object>> retrievedElements=new ArrayList<HashMap<String, Object>>();
		//Replace all the fields in the templates with the fields from the element and return the result
		if (parsedElements!=null) {
			for(int i=0;i<parsedElements.size();i++){
				ArrayList<HashMap<String,Object>> templates=new ArrayList<HashMap<String,Object>>();
				HashMap<String, Object> parsedElement=parsedElements.get(i);
				String type=GenericViewController.getVarValueString(parsedElement, parsedElement, "appc_favs_type", "");
				if (templ!=null){
					// Category headers use only templates typed "catheader_"+cat, e.g.
					// "appc_favs_catheadernews" needs "catheader_news"; with none, the header
					// yields nothing.
					if (type.contains("appc_favs_catheader")) {
						//Parse only templates with corresponding catheader
						String catheader=type.replace("appc_favs_catheader", "");
						for(int k=0;k<templ.size();k++) {
							//Add only if the type is catheader_#catheader#
							HashMap<String,Object> tpl=templ.get(k);
							if (GenericViewController.getVarValueString(tpl, tpl, "type", "").equals("catheader_"+catheader)) templates.add(tpl);
						}
					} else {
						//Look for appropriate templates in the set which might be cat-restricted
						for(int k=0;k<templ.size();k++) {
							HashMap<String,Object> tpl=templ.get(k);
							// Templates are tried in three steps: same type with the same or no
							// cat (only for elements that have a cat), then same type alone, then
							// all templates.
							if (
									GenericViewController.getVarValueString(tpl, tpl, "type", "").equals(type)
									&& parsedElement.get("cat")!=null
									&& (tpl.get("cat")==null || tpl.get("cat").equals(parsedElement.get("cat"))) //Add the template only if it has no category assigned or the categories of the template AND the parsed element match
								) templates.add(tpl);
						}
						//Check if any template was found, if not, try again but without restricting for cat
						if (templates.size()==0){
							for(int k=0;k<templ.size();k++) {
								HashMap<String,Object> tpl=templ.get(k);
								if (GenericViewController.getVarValueString(tpl, tpl, "type", "").equals(type)) templates.add(tpl);
							}
						}
						
						//If no templates are found, apply all the templates
						if (templates.size()==0) templates.addAll(templ);
					}
				}
				
				if (templates.size()>0)
					for(int j=0;j<templates.size();j++){
						//Parse each of the templates in independent elements
						HashMap<String,Object> element=parsedElements.get(i);
						if (replaceables!=null){
							for(int k=0;k<replaceables.length;k++) {
								//Ensure the element has all the replaceable fields with empty values (so on the inline replacement later even fields not present can be removed
								String elem=replaceables[k];
								if (parsedElement.get(elem)==null) {
									parsedElement.put(elem, "");
								}
							}
						}
						
						HashMap<String, Object> retrievedElement=new HashMap<String, Object>();
						
						for (Map.Entry<String, Object> entry : templates.get(j).entrySet()) {
							String value=(String)entry.getValue();
							boolean isScript=value!=null && value.startsWith("javascript:");
							//Parse each of the element fields in the template and return the value after replacing all the fields from the element
							for (Map.Entry<String, Object> field : element.entrySet()) {
								String fieldValue=(field.getValue()!=null?field.getValue().toString():"");
								// Only script values are escaped, so substituted text stays inside
								// a JavaScript string literal, e.g. it's becomes it\'s.
								if (isScript) fieldValue=escapeScriptString(fieldValue);
								value=value.replace("["+field.getKey()+"]", fieldValue);
							}
							
							if (isScript) { //Indicate that the element is a javascript calculation field and hence it should be calculated
								Context cx = Context.enter();
						        // Level -1 runs Rhino in interpreted mode, which Android needs
						        // since it cannot load generated bytecode.
						        cx.setOptimizationLevel(-1);
						        try {
							        Scriptable scope = cx.initStandardObjects();
							        ScriptableObject.putProperty(scope, "javaContext", Context.javaToJS(((GenericViewController)delegate).parentActivity, scope));
							        // "[k]" becomes the element index after field substitution, so
							        // "javascript:[k]*2" on the third element evaluates "2*2" to
							        // "4".
							        value=Context.toString(cx.evaluateString(scope, value.replace("javascript:", "").replace("[k]", i+""), null, 1, null));
							    }
							    finally {
							        // exit() in finally keeps enter and exit paired even when the
							        // script throws.
							        Context.exit();
							   }
							}
									
							// Empty results leave the key out instead of storing "".
							if (value.length()>0) retrievedElement.put(entry.getKey(), value);
						}
						
						retrievedElements.add(retrievedElement);
					}
			}
			// parsedElements is null after this, so a later respond() yields no elements unless it
			// is refilled.
			parsedElements=null;
		}
		replaceables=null;
		// An empty section list is passed on as null.
		if (parsedSections.size()==0) parsedSections=null;
		((GenericViewController)delegate).setElementsAndContinue(retrievedElements, parsedSections);
	}
	
	//Escape a field value so it is kept as literal text when placed inside a javascript calculation field
	private static String escapeScriptString(String s) {
		// Backslashes are doubled so the escapes added here stay intact, e.g. a\b becomes a\\b;
		// U+2028 and U+2029 are escaped because they end a line inside a JavaScript string
		// literal.
		StringBuilder sb=new StringBuilder(s.length());
		for (int i=0;i<s.length();i++) {
			char c=s.charAt(i);
			switch (c) {
				case '\\': sb.append("\\\\"); break;
				case '\'': sb.append("\\'"); break;
				case '"': sb.append("\\\""); break;
				case '\n': sb.append("\\n"); break;
				case '\r': sb.append("\\r"); break;
				case (char)0x2028: sb.append("\\u2028"); break;
				case (char)0x2029: sb.append("\\u2029"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}
}
