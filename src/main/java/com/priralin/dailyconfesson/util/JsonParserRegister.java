/*
 * Parses a response already held as a String into a JSONObject, re-reading it line by line like
 * JsonParser. Any failure, including a null response string, yields null instead of an exception.
 */
package com.priralin.dailyconfesson.util;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.json.JSONObject;

public class JsonParserRegister {
	
	private String reponse;
	
	
	
	public JsonParserRegister(String reponse) {
		super();
		this.reponse = reponse;
	}


	public JSONObject getJSONObject() {
		
		
		try {
			InputStream inputStream = new ByteArrayInputStream(reponse.getBytes("UTF-8"));	        
	        BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"), 8);
            StringBuilder sb = new StringBuilder();
            String line = null;
            while ((line = reader.readLine()) != null) {
                sb.append(line + "\n");
            }
            
            inputStream.close();
            String json = sb.toString();
            Utils.printLog("==== JsonParser REsponse : "+json.toString());
            JSONObject jObj = new JSONObject(json);
            return jObj;
 
	    } catch (Exception e) {
	    	Utils.printLog("=== Error : "+e.getMessage());
	        e.printStackTrace();
	        return null;
	    }
	}
}
