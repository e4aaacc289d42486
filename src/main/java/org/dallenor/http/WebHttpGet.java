/*
 * Fetches one page over HTTP with Apache HttpClient and returns its body as GBK-decoded text.
 * getHtml builds a client with a custom retry handler and sends a GET with fixed Cookie and
 * User-Agent headers and 30-second timeouts. It reads the body only on status 200. On a 301, 302,
 * 303 or 307 status it resolves the final address from the context's redirect list and calls
 * itself on that address. main fetches a built-in URL, or the first command-line argument, and
 * prints the result.
 */
package org.dallenor.http;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.UnknownHostException;
import java.util.List;

import javax.net.ssl.SSLException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpRequestRetryHandler;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.client.utils.URIUtils;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicHeader;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;
import org.apache.log4j.Logger;

/** 
 * @ClassName: WebHttpGet 
 * @description: 普通httpGet测试
 */
public class WebHttpGet{

	private Logger logger = Logger.getLogger(WebHttpGet.class);
	
	public String getHtml(String url){
		// Any URL that does not begin with "http" ends the whole JVM with status 0 instead of
		// returning. "https" passes because it shares the prefix, and a null url throws
		// NullPointerException here.
		if(!url.startsWith("http")){
			logger.info("协议不合法");
			System.exit(0);
		}
		
		// Stays empty unless a 200 response with a body is read, so redirect and other statuses
		// return "".
		String html="";
		// Runs after each IOException during execute and decides whether the client sends the
		// request again. Because of the "> 5" test, counts 1 to 5 may retry, which allows at most
		// six executions in all.
		HttpRequestRetryHandler myRetryHandler = new HttpRequestRetryHandler() {
		    @Override
		    public boolean retryRequest(IOException exception, int executionCount, HttpContext context) {
		        if (executionCount > 5) {
		            //如果超过最大重试次数,那么就不要继续了
		            return false;
		        }
		        // ConnectTimeoutException extends InterruptedIOException, so this branch already
		        // stops retries for connect timeouts before the later check is reached.
		        if (exception instanceof InterruptedIOException) {
		            // 超时
		            return false;
		        }
		        if (exception instanceof UnknownHostException) {
		            // 目标服务器不可达
		            return false;
		        }
		        if (exception instanceof ConnectTimeoutException) {
		            // 连接超时
		            return false;
		        }
		        if (exception instanceof SSLException) {
		            // SSL握手异常
		            return false;
		        }
		        HttpClientContext clientContext = HttpClientContext.adapt(context);
		        HttpRequest request = clientContext.getRequest();
		        // A GET carries no entity, so it counts as idempotent here and is retried for any
		        // other IOException.
		        boolean idempotent = !(request instanceof HttpEntityEnclosingRequest);
		        if (idempotent) {
		            // 如果请求被认为是幂等的，那么就重试
		            return true;
		        }
		        return false;
		    }
		};
		
		    // Each call builds its own client, and the recursive redirect call builds another one.
		    CloseableHttpClient httpclient = HttpClients.custom().setRetryHandler(myRetryHandler).build();
		    // execute fills this context with the target host and redirect locations that the
		    // redirect branch reads afterwards.
		    HttpClientContext context = HttpClientContext.create();
		    HttpGet httpget = new HttpGet(url);
		    //添加Cookie
		    httpget.addHeader(new BasicHeader("Cookie", "<WEIBO_COOKIE>"));
		    //添加请求头
		    httpget.addHeader("User-Agent","Mozilla/5.0 (Windows NT 6.1; Win64; x64; rv:46.0) Gecko/20100101 Firefox/46.0");
		    //请求配置
		    RequestConfig requestConfig = RequestConfig.custom()
		    .setSocketTimeout(30000)
		    .setConnectTimeout(30000)
		    .build();
		    // Connecting and each socket read may wait up to 30000 ms. A timeout arrives as an
		    // InterruptedIOException, which the handler above does not retry.
		    httpget.setConfig(requestConfig);
		    logger.info(httpget.getRequestLine());
		    try {
		        CloseableHttpResponse response = httpclient.execute(httpget, context);
		        StatusLine statusLine = response.getStatusLine();
		        logger.info("状态:" + statusLine);
		        
		        int stateCode = response.getStatusLine().getStatusCode();
		        // The final address is rebuilt from the original URI, the target host and the
		        // recorded redirect list. If the context holds no list, nothing is done.
		        if(stateCode==302||stateCode==301||stateCode==303||stateCode==307){
		        	HttpHost target = context.getTargetHost();
		            List<URI> redirectLocations = context.getRedirectLocations();
		            if (redirectLocations != null) {
		                try {
							URI location = URIUtils.resolve(httpget.getURI(), target, redirectLocations);
			                logger.info("Final HTTP location:" + location.toASCIIString());
			                // Re-runs the whole fetch, including a new client and the same
			                // headers, on the resolved address.
			                getHtml(location.toASCIIString());
						} catch (URISyntaxException e) {
							e.printStackTrace();
						}
		            }
		        }
		        
		        if(stateCode==200){
			        HttpEntity entity = response.getEntity();
			        if (entity != null) {
			            InputStream instream = entity.getContent();
			            // The body is always decoded as GBK, whatever charset the response
			            // declares.
			            html = EntityUtils.toString(entity,"gbk");
			            instream.close();
			        }
		        }
		        	        
		        response.close();
		        httpclient.close();
		        
		    } catch (ClientProtocolException e) {
		    	// A protocol error is only logged, and the method still returns html, which is "".
		    	logger.info(e);
		    } catch (IOException e) {
		    	logger.info(e);
		    	// On any other I/O failure the caller gets back the input URL instead of page
		    	// text.
		    	return url;
		    }
		    
		    
		    return html;
	}
	
	
	
	
	public static void main(String[] args) {
		String url="http://weibo.com/p/aj/v6/mblog/mbloglist?ajwvr=6&domain=100106&profile_ftype=1&is_all=1&pagebar=0&pl_name=Pl_Official_MyProfileFeed__25&id=1001061000000001&script_uri=/u/1000000001&feed_type=0&page=3&pre_page=1&domain_op=100106&__rnd=1465177530059";
		// The first argument, when given, replaces the built-in URL.
		if(args.length>0){
			url=args[0];
		}
		WebHttpGet wg=new WebHttpGet();
		String html = wg.getHtml(url);
		System.out.println(html);
	}
}
