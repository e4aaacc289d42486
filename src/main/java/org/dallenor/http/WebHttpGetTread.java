package org.dallenor.http;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLException;

import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpRequest;
import org.apache.http.client.HttpRequestRetryHandler;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.protocol.HttpContext;
import org.apache.log4j.Logger;

/**
 * Fetches a list of urls concurrently, one thread per url, all sharing one pooled client.
 */
public class WebHttpGetTread{

	private static Logger log = Logger.getLogger(WebHttpGetTread.class);
	/**
	 * threadGet replaces this with a fresh synchronized list on every call. Worker threads append
	 * redirect targets and failed urls to it, so it holds only the latest batch.
	 */
	public static List<String> urls = new LinkedList<String>();
	
	/**
	 * Maps each url to its body, or to null when the fetch gave no 200 body. Duplicate urls
	 * collapse to one key, and the later result wins. urlmap is written only by the calling
	 * thread, after each join.
	 */
	public static Map<String,String> threadGet(List<String> urllist){
		Map<String, String> urlmap=new HashMap<String, String>();
		log.info("新发起"+urllist.size()+"个GET请求");
		urls = Collections.synchronizedList(new LinkedList<String>());
		PoolingHttpClientConnectionManager cm=new PoolingHttpClientConnectionManager(); 
		// Pool total is at least 100, or the list size if larger; for example, 250 urls give 250.
		// The per-route limit stays at the manager default, so threads aimed at one host wait for
		// that route's connections.
		cm.setMaxTotal(urllist.size()>100?urllist.size():100);
		
		HttpRequestRetryHandler myRetryHandler = new HttpRequestRetryHandler() {
		    @Override
		    public boolean retryRequest(IOException exception, int executionCount, HttpContext context) {
		        // Here the limit is >= 5, so at most five attempts are made.
		        if (executionCount >= 5) {
		            //如果超过最大重试次数,那么就不要继续了
		            return false;
		        }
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
		        boolean idempotent = !(request instanceof HttpEntityEnclosingRequest);
		        if (idempotent) {
		            // 如果请求被认为是幂等的，那么就重试
		            return true;
		        }
		        return false;
		    }
		};
		
		
		CloseableHttpClient httpclient = HttpClients.custom()
				.setRetryHandler(myRetryHandler)
				.setConnectionManager(cm)
				.build();
		    try {
		    	// One thread per url with no upper bound. All threads are built before any is
		    	// started.
		    	GetThread[] getThreads = new GetThread[urllist.size()];
		    	//创建线程
		    	for(int i=0;i<urllist.size();i++){
		    		HttpGet get=new HttpGet(urllist.get(i));
		    		getThreads[i]=new GetThread(httpclient, get, (i+1));
		    	}
		    	
		        //启动线程
		        for (GetThread gt : getThreads) {
		            gt.start();
		        }

		        //等待并读取结果
		        for (int i=0;i<urllist.size();i++) {
		            // Results are collected in list order. An exception while joining ends
		            // collection, and the map is returned partly filled.
		            getThreads[i].join();
		            urlmap.put(urllist.get(i), getThreads[i].result());
		        }
		    } catch (Exception e) {
		    	e.printStackTrace();
		        log.debug("多线程get方法异常："+e.getMessage());
		    }finally{
		    	try {
					httpclient.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
		    }
		    return urlmap;
	}
		    
		   static class GetThread extends Thread{

		    		private final CloseableHttpClient httpClient;
		            private final HttpClientContext context;
		            private final HttpGet httpget;
		            private String result = null;
		            private int id;
		            
		            /**
		             * @param httpClient
		             * @param httpget
		             * @param id
		             */
		            public GetThread(CloseableHttpClient httpClient,HttpGet httpget,int id){
		            	// Each thread gets its own context because WebResponse reads this
		            	// request's redirect locations from it.
		            	HttpClientContext context = HttpClientContext.create();
		            	//设置请求头
		            	httpget.addHeader("Cookie", "<COOKIE>");
		            	httpget.addHeader("User-Agent","Mozilla/5.0 (Windows NT 6.1; Win64; x64; rv:46.0) Gecko/20100101 Firefox/46.0");
		            	
		            	RequestConfig requestConfig = RequestConfig.custom()
		            	.setSocketTimeout(60000)
		            	.setConnectTimeout(60000)
		            	.build();
		            	// 60000 ms is 60 seconds for connect and for socket reads.
		            	httpget.setConfig(requestConfig);
		                this.httpClient = httpClient;
		                this.httpget = httpget;
		                this.context = context;
		                this.id=id;
		            }
		            
		            
		            /**
		             * 执行get请求并保存html内容
		             */
		            @Override
		            public void run(){
		            	WebResponse webResponse=new WebResponse(httpClient, context, httpget);
		            	result=webResponse.getResponse();
		            	try {
							// addAll on the synchronized list is a single locked call, so
							// concurrent threads do not interleave their entries.
							WebHttpGetTread.urls.addAll(webResponse.urls);
						} catch (Exception e) {
							e.printStackTrace();
						}
		            }
		            
		            /**
		             * 读取抓取结果
		             * 
		             * @return
		             * @throws Exception
		             */
		            public String result() throws Exception {
		                // Read only after join. Join makes the value written in run visible to the
		                // caller.
		                return result;
		            }
		        }
		   
		   /** 
		    * @Title: unurl 
		    * @description: 返回本次跳转地址
		    */
		   public List<String> unurl() throws Exception {
		       // Returns the shared static list, not anything held per instance.
		       return urls;
		   }
	

	public static void main(String[] args) {
		List<String> urlList=new LinkedList<String>();
		urlList.add("http://sports.sina.com.cn/china/j/2016-06-06/doc-ifxsvenx3360972.shtml");
		urlList.add("http://sports.sina.com.cn/china/j/2016-06-06/doc-ifxsvenx3369207.shtml");
		urlList.add("http://sports.sina.com.cn/china/j/2016-06-06/doc-ifxsvenx3373937.shtml");
		if(args.length>0){
			// Arrays.asList gives a fixed-size list; threadGet only reads from it.
			urlList=Arrays.asList(args);
		}
		Map<String,String> results = threadGet(urlList);
		System.out.println(results.size());
		for(String url:results.keySet()){
			System.out.println(url);
		}
	}
}
