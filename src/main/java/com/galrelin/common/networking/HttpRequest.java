/*
 * Builds and sends one HTTP request at a time from a host, a path and a queue of parameters. DIR
 * parameters become path segments, GET parameters become the query string, and POST or BINARY_POST
 * parameters become a multipart body that also switches the method to POST. The queue is emptied
 * each time a connection opens, so parameters must be added again before every call. readString
 * and readBytes open the connection, read the whole body, and on failure leave a message in
 * errorMessage and return null instead of throwing.
 */
package com.galrelin.common.networking;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

import com.galrelin.common.util.StringUtils;

public class HttpRequest {
	private String host = null;
	private String path = null;
	// Requests carry logins, passwords and account data, so they go over https.
	private boolean secure = true;
	/**
	 * Holds the message from the last failed read; a later successful read leaves it unchanged, so
	 * callers clear it with clearErrorMessage.
	 */
	private String errorMessage;
	/**
	 * Pending parameters in insertion order; openConnection reads them and then clears the list.
	 */
	private List<RequestParam> params = new ArrayList<RequestParam>();
	private CookieManager cookieManager;
	private ResponseHandler handler;
	
	public HttpRequest() {	
		// Cookies are kept process-wide: the first instance installs a CookieManager as the JVM
		// default, and later instances reuse it. If some other CookieHandler type is already
		// installed, cookieManager stays null.
		if (CookieHandler.getDefault() == null) {
			cookieManager = new CookieManager();
			CookieHandler.setDefault(cookieManager);
		} else if (CookieHandler.getDefault() instanceof CookieManager) {
			cookieManager = (CookieManager)CookieHandler.getDefault();
		}
	}
	
	public HttpRequest(String host, String path) {
		this();
		this.host = host;
		this.path = path;
	}
	
	private HttpURLConnection openConnection() throws IOException {
		String scheme = secure ? "https" : "http";
		String url = String.format("%s://%s/%s", scheme, host, path);
		int i;
		// DIR parameters are appended in a separate first pass, so they always land before the
		// query string whatever order they were added in. For example, name "user" with value "42"
		// appends "/user/42", and an empty value appends just "/user".
		for (i = 0; i < params.size(); i++) {
			if (params.get(i).type == RequestParam.ParamType.DIR) {
				if (StringUtils.isEmpty(params.get(i).value)) {
					url += String.format("/%s", encode(params.get(i).name));
				} else {
					url += String.format("/%s/%s", encode(params.get(i).name), encode(params.get(i).value));
				}
			}
		}
		List<RequestParam> postParams = null;
		String boundary = null;
		boolean first = true;
		// The second pass joins GET parameters with "?" for the first and "&" for the rest, so a=1
		// then b=2 gives "?a=1&b=2". Body parameters are only collected here; the boundary is the
		// current time in hex and exists only when at least one body parameter does.
		for (i = 0; i < params.size(); i++) {
			if (params.get(i).type == RequestParam.ParamType.GET) {
				if (first) {
					url +=  String.format("?%s=%s", encode(params.get(i).name), 
							                        encode(params.get(i).value));
					first = false;
				} else {
					url += String.format("&%s=%s", encode(params.get(i).name), 
							                       encode(params.get(i).value));
				}
		    } else if ((params.get(i).type == RequestParam.ParamType.POST) ||
		    		   (params.get(i).type == RequestParam.ParamType.BINARY_POST)) {
		    	if (boundary == null) {
		    		boundary = Long.toHexString(System.currentTimeMillis());
		    	}
		    	if (postParams == null) {
		    		postParams = new ArrayList<RequestParam>();
		    	}
		    	postParams.add(params.get(i));
		    }
		}
		// Cleared before the URL is even built, so the parameters are gone even when the request
		// later fails.
		params.clear();
		URL httpUrl = new URL(url);
		HttpURLConnection connection = (HttpURLConnection)httpUrl.openConnection();
		connection.setDoInput(true);
		connection.setUseCaches(false);
		// A null boundary means no body, and the connection keeps HttpURLConnection's default GET
		// method.
		if (boundary != null) {
		    connection.setDoOutput(true);
			connection.setRequestMethod("POST");
			connection.setRequestProperty("Connection", "Keep-Alive");
		    connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
		    OutputStream outputStream = connection.getOutputStream();
		    // Autoflush on a PrintWriter only fires for println, printf and format, not append,
		    // which is why every part ends with an explicit flush.
		    PrintWriter writer = new PrintWriter(new OutputStreamWriter(outputStream, "UTF-8"), true);
			for (RequestParam param : postParams) {
				writer.append("--" + boundary).append("\r\n"); 
				if (param.type == RequestParam.ParamType.POST) {		 
					writer.append("Content-Disposition: form-data; name=\"" + param.name + "\"").append("\r\n");
					writer.append("Content-Type: text/plain; charset=UTF-8").append("\r\n");
					writer.append("\r\n");
					writer.append(param.value); 
					writer.append("\r\n").flush();
				} else {
					writer.append("Content-Disposition: file; name=\"" + param.name + "\"; filename=\"" + param.fileName + "\"").append("\r\n");
					writer.append("Content-Type: application/octet-stream").append("\r\n");
					// The headers must be flushed out of the writer's buffer before the raw bytes
					// go straight to outputStream; otherwise the file bytes would reach the stream
					// ahead of their own part headers.
					writer.append("\r\n").flush();		
					outputStream.write(param.bytes);
					outputStream.flush();
					writer.append("\r\n").flush();							
				}
			}
			// The closing delimiter is the boundary followed by "--". Closing the writer also
			// closes the request body stream.
			writer.append("--" + boundary + "--").append("\r\n").flush();			
			writer.close();
		}
		return connection;
	}
	
	/**
	 * URLEncoder uses form encoding, so a space becomes "+" rather than "%20".
	 */
	private String encode(String s) {
		try {
			return URLEncoder.encode(s, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return null;
		}
	}
	
	public void addParam(RequestParam param) {
		params.add(param);
	}

	public void setPath(String s) {
		path = s;
	}

	public void setHost(String s) {
		host = s;
	}

	/**
	 * Shortcut that always queues a query-string parameter.
	 */
	public void addParameter(String name, String value) {
		params.add(new RequestParam(name, value, RequestParam.ParamType.GET));
	}

	public void setHandler(ResponseHandler handler) {
		this.handler = handler;
	}

	public ResponseHandler getHandler() {
		return handler;
	}
	
	public String getErrorMessage() {
		return errorMessage;
	}
	
	public void clearErrorMessage() {
		errorMessage = null;
	}
	
	public void clearParams() {
		params.clear();
	}
	
	/**
	 * Reads the body in chunks of 256 characters until read returns -1, decoding with the platform
	 * default charset. An HTTP error status raises an IOException from getInputStream, so it ends
	 * up as null plus an error message. The connection is disconnected in every case.
	 */
	public String readString() {
		String result = "";
		HttpURLConnection connection = null;
		try {
			connection = openConnection();
			InputStream inputStream = new BufferedInputStream(connection.getInputStream());
		    InputStreamReader streamReader = new InputStreamReader(inputStream);
		    char[] buffer = new char[256];
		    int numRead;
		    do {
		    	numRead = streamReader.read(buffer, 0, buffer.length);
		    	if (numRead > 0) {
		    		result += new String(buffer, 0, numRead);
		    	}
			} while (numRead > 0);
		    streamReader.close();
		} catch (UnknownHostException e) {
			errorMessage = "Unknown Host: " + e.getMessage();
			return null;
		} catch (ProtocolException e) {
			errorMessage = e.getMessage();
			return null;
		} catch (IOException e) {
			errorMessage = e.getMessage();
			return null;
		} finally {
			if (connection != null) {
				connection.disconnect();			    
			}
	    }
		return result;		
	}

	/**
	 * Copies the whole body into memory and returns a ByteArrayInputStream, which stays readable
	 * after the finally block disconnects the connection.
	 */
	public InputStream readBytes() {
		ByteArrayInputStream result = null;
		HttpURLConnection connection = null;
		try {
			connection = openConnection();
			InputStream inputStream = new BufferedInputStream(connection.getInputStream());
			ByteArrayOutputStream baos;
			// getContentLength returns -1 when the length is unknown, and then the buffer grows on
			// demand.
			if (connection.getContentLength() > 0) {
				baos = new ByteArrayOutputStream(connection.getContentLength());
			} else {
				baos = new ByteArrayOutputStream();
			}
		    byte[] buffer = new byte[256];
		    int numRead;
		    do {
		    	numRead = inputStream.read(buffer, 0, buffer.length);
		    	if (numRead > 0) {
		    		baos.write(buffer, 0, numRead);
		    	}
			} while (numRead > 0);
		    
		    result = new ByteArrayInputStream(baos.toByteArray());
		    inputStream.close();
		    baos.close();
		} catch (UnknownHostException e) {
			errorMessage = "Unknown Host: " + e.getMessage();
			return null;
		} catch (ProtocolException e) {
			errorMessage = e.getMessage();
			return null;
		} catch (IOException e) {
			errorMessage = e.getMessage();
			return null;
		} finally {
			if (connection != null) {
				connection.disconnect();			    
			}
	    }
		return result;		
	}

}
