/*
 * Executes a GET request given by the caller, using the caller's client and context, and returns
 * the body as UTF-8 text. On a redirect status, getResponse records the resolved final address. On
 * status 200 it logs any declared charset and decodes the body. On an IOException it records the
 * request URL instead. Recorded addresses accumulate in urls across calls and are read back
 * through unurl. The client is never closed here.
 */
package org.dallenor.http;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.LinkedList;
import java.util.List;

import org.apache.http.HeaderElement;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.client.utils.URIUtils;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.util.EntityUtils;
import org.apache.log4j.Logger;

public class WebResponse {
	private static Logger log = Logger.getLogger(WebResponse.class);
	
	private final CloseableHttpClient httpClient;
    private final HttpClientContext context;
    private final HttpGet httpget;
    /**
     * Null until a 200 response with an entity is decoded. It is not reset between calls, so a
     * later call that reads no body returns the earlier value.
     */
    private String html = null;
    /**
     * getResponse appends to this public list and unurl hands out the same list, so every caller
     * shares and can change it.
     */
    public  List<String>  urls = new LinkedList<String>();
    
    /**
     * @param httpClient
     * @param context
     * @param httpget
     */
    public WebResponse(
    		CloseableHttpClient httpClient,
    		HttpClientContext context,
    		HttpGet httpget){
        this.httpClient = httpClient;
        this.context = context;
        this.httpget = httpget;
    }
	
    /**
	 * @Title: getResponse 
	 * @return String 
	 */
    public String getResponse() {

		String url="";
		try {

			// Set before execute, so an IOException thrown by execute records the request URL.
			url = httpget.getURI().toASCIIString();
			CloseableHttpResponse response = httpClient.execute(httpget, context);
			StatusLine statusLine = response.getStatusLine();
			log.info(url+">>>"+statusLine);

			int stateCode = statusLine.getStatusCode();
			if (stateCode == 302 || stateCode == 301 || stateCode == 303 || stateCode == 307) {
				HttpHost target = context.getTargetHost();
				List<URI> redirectLocations = context.getRedirectLocations();
				if (redirectLocations != null) {
					try {
						URI location = URIUtils.resolve(httpget.getURI(), target, redirectLocations);
						url = location.toASCIIString();
						log.info("Final HTTP location:" + url);
						urls.add(url);
					} catch (URISyntaxException e) {
						e.printStackTrace();
						log.info(e);
					}
				}
			}

			if (stateCode == 200) {
				HttpEntity entity = response.getEntity();
				
				// Reads the charset parameter of the first Content-Type element. A missing entity
				// or header gives an empty array and so no parameter. For "text/html; charset=GBK"
				// the value GBK is only logged.
				HeaderElement[] contentType = entity != null && entity.getContentType() != null
						? entity.getContentType().getElements() : new HeaderElement[0];
				NameValuePair charsetParam = contentType.length > 0 ? contentType[0].getParameterByName("charset") : null;
				if(charsetParam!=null){
					String charset=charsetParam.getValue();
					log.info(charset);
				}
				

				if (entity != null) {
					// Decoding always uses UTF-8, whatever charset was logged above.
					html = EntityUtils.toString(entity,"utf-8");
				}
			}

			response.close();

		} catch (ClientProtocolException e) {
			e.printStackTrace();
			log.info(e);
		} catch (IOException e) {
			e.printStackTrace();
			log.info(e);
			// Records the request URL, or the resolved redirect address if it was set before the
			// failure.
			urls.add(url);
		}
		return html;
	
	}
	
	/** 
	 * @Title: unurl 
	 * @description: 返回本次跳转地址
	 */
	public List<String> unurl(){
		// Returns the live field rather than a copy, holding every address recorded by calls made
		// so far.
		return urls;
	}
	    	            
}
