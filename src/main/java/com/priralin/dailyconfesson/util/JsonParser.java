/*
 * Turns an HTTP response entity into a JSONObject. The body is read as a UTF-8 string and then
 * re-read line by line, with each line ending in a newline. The result is parsed as one JSON
 * object. Any read or parse exception is logged and turns into a null return, so callers must
 * check for null.
 */
package com.priralin.dailyconfesson.util;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.http.HttpEntity;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class JsonParser {
	
	private HttpEntity mHttpEntity;
	
	
	
	public JsonParser(HttpEntity mHttpEntity) {
		super();
		this.mHttpEntity = mHttpEntity;
	}

	public JSONObject getJSONObject() {
		
		
		try {
			// Reads the whole entity body into memory before parsing.
			String entityContent = EntityUtils.toString(mHttpEntity, "UTF-8");
			InputStream inputStream = new ByteArrayInputStream(entityContent.getBytes("UTF-8"));	        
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
	    	Utils.printLog("==== Error : "+e.getMessage());
	        e.printStackTrace();
	        return null;
	    }
	}
}
