/*
 * Builds and runs HTTP and HTTPS requests for the plugin. getHttpURLConnection opens each
 * connection, picking plain HTTP, default HTTPS or client-certificate HTTPS from static
 * certificate settings, and records it in a shared list that close() disconnects. The public send
 * and download methods wrap their arguments in an HttpRequrstInputVO and go through
 * sendHttpRequest or downLoadFile. Those call setHttpRequestConfig to add headers, set the method
 * and write any body before reading the response. Cookies are looked up and stored per URL in the
 * EMMAgent's EUExEMM instance, so response cookies feed later requests. The certificate settings
 * are shared by all callers and must be set before connections are opened.
 */
package org.sytavik.wbpalmstar.plugin.uexemm.http;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.sytavik.wbpalmstar.plugin.uexemm.emm.EMMAgent;
import org.sytavik.wbpalmstar.plugin.uexemm.privatevo.HttpRequestHeadVO;
import org.sytavik.wbpalmstar.plugin.uexemm.privatevo.HttpRequrstInputVO;
import org.sytavik.wbpalmstar.plugin.uexemm.privatevo.HttpRequrstResultVO;
import org.sytavik.wbpalmstar.plugin.uexemm.utils.InputStreamUtils;
import org.sytavik.wbpalmstar.plugin.uexemm.utils.LanguageUtils;
import org.sytavik.wbpalmstar.plugin.uexemm.utils.LogUtils;
import org.sytavik.wbpalmstar.plugin.uexemm.utils.SafetyVerify;
import org.sytavik.wbpalmstar.plugin.uexemm.vo.AppCanCertVO;
import org.sytavik.wbpalmstar.plugin.uexemm.vo.EMMWWidgetData;

public class EMMHttpURLConnection {

	/**
	 * When true, HTTPS connections opened with isEMM false use the certificate at mPath with
	 * mPassWord. All three are set together by setCertificate.
	 */
	private static boolean mIsCertificate = false;
	private static String mPassWord = null;
	private static String mPath = null;

	/**
	 * Every result of getHttpURLConnection is appended here, including null when opening failed,
	 * and stays until close() clears the list. It is a plain ArrayList with no synchronization.
	 */
	private static List<HttpURLConnection> httpURLConnections = new ArrayList<HttpURLConnection>();
	/**
	 * Certificate for HTTPS connections opened with isEMM true. While it is null, no such
	 * connection is created.
	 */
	private static AppCanCertVO mCertInfo = null;
	/** The characters that a whole address keeps as they are when it is encoded (its separators, and escapes). */
	private static final String URL_CHARS = ":/?#[]@!$&'()*+,;=%-._~";

	/**
	 * Adds the common headers. The widget headers are set only when ef is non-null, and Cookie,
	 * Content-Type, jwtKey and userId only when their values are non-empty. The same verify code
	 * goes out under both varifyApp and appverify.
	 */
	private static void addHttpURLConnectionHeader(Context context, EMMWWidgetData ef, HttpURLConnection httpURLConnectio,
			String url, String contentType, String userAgent, HttpRequestHeadVO vo) {
		httpURLConnectio.addRequestProperty("Accept", "*/*");
		httpURLConnectio.addRequestProperty("Accept-Language", LanguageUtils.getLanguage(context) + "" + 1.0F);
		if (!TextUtils.isEmpty(userAgent)) {
			httpURLConnectio.addRequestProperty("User-Agent", userAgent);
		}
		if (ef != null) {

			httpURLConnectio.setRequestProperty("channel", ef.m_channelCode);
			httpURLConnectio.setRequestProperty("varifyApp", SafetyVerify.getAppVerifyCode(ef));
			httpURLConnectio.setRequestProperty("appverify", SafetyVerify.getAppVerifyCode(ef));
			httpURLConnectio.setRequestProperty("appId", ef.m_appId);
		}
		// Cookies stored for this exact url by earlier responses are sent back here.
		String cookies = EMMHttpURLConnection.getCookie(url);
		if (!TextUtils.isEmpty(cookies)) {
			httpURLConnectio.setRequestProperty("Cookie", cookies);
		}
		if (!TextUtils.isEmpty(contentType)) {
			httpURLConnectio.setRequestProperty("Content-Type", contentType);
		}

		if (vo != null) {
			if (!TextUtils.isEmpty(vo.jwtkey)) {
				httpURLConnectio.setRequestProperty("jwtKey", vo.jwtkey);
			}
			if (!TextUtils.isEmpty(vo.userId)) {
				httpURLConnectio.setRequestProperty("userId", vo.userId);
			}
		}
	}

	/**
	 * 关闭所有的链接
	 */
	public static void close() {
		try {
			// Null entries left by failed opens are skipped. Connections already disconnected
			// after their request are still in the list and get disconnected again.
			for (HttpURLConnection http : httpURLConnections) {
				if (http != null) {
					http.disconnect();
				}
			}
			httpURLConnections.clear();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * 下载文件
	 * 
	 * @param method
	 *            请求方法
	 */
	private static boolean downLoadFile(Context context, EMMWWidgetData ef, String url,
			HttpRequrstInputVO httpRequrstInput, String method, File file) {
		InputStream inputStream = null;
		LogUtils.logDebugO("getGetFileData url:" + url);
		// Downloads use a 40-second connect and read timeout with isEMM false, so only the
		// setCertificate settings can apply.
		HttpURLConnection httpURLConnectio = getHttpURLConnection(context, url, 40000, false);
		if (httpURLConnectio == null) {
			return false;
		}
		// A null userAgent and header object mean no User-Agent, jwtKey or userId headers are
		// sent.
		setHttpRequestConfig(context, ef, url, httpURLConnectio, httpRequrstInput, method, null, null);
		boolean downLoadSuccess = false;
		try {
			int responseCode = httpURLConnectio.getResponseCode();
			LogUtils.logDebugO("responseCode = " + responseCode);
			// Only 2xx responses are saved. Any other code returns false and leaves the file
			// untouched.
			if (responseCode >= 200 && responseCode < 300) {
				inputStream = httpURLConnectio.getInputStream();
				downLoadSuccess = saveInputStreamToFile(inputStream, file);
			}
			// Cookies are stored for non-2xx responses too, but not when an exception was thrown
			// before this line.
			EMMHttpURLConnection.handleCookie(context, url, httpURLConnectio.getHeaderFields());
		} catch (Exception e) {
			LogUtils.logDebugO("sendPostJsonData Exception：" + e.getMessage());
			e.printStackTrace();
		} finally {
			try {
				httpURLConnectio.disconnect();
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return downLoadSuccess;
	}

	/**
	 * 获取cookies 转换成String
	 * 
	 * @param url
	 *            请求的url
	 */
	private static final String getCookie(String url) {
		return EMMAgent.getInstance().getEUExEMMInstance().getCookie(url);
	}

	/**
	 * 获取HttpURLConnection
	 */
	public static HttpURLConnection getHttpURLConnection(Context context, String url, int timeout, boolean isEMM) {
		HttpURLConnection httpURLConnection = null;
		URL httpUrl;
		try {
			if (!TextUtils.isEmpty(url)) {
				httpUrl = new URL(uriEncode(url, URL_CHARS));
				if (url.startsWith("http://")) {
					httpURLConnection = (HttpURLConnection) httpUrl.openConnection();
				} else {
					if (!isEMM) {
						if (EMMHttpURLConnection.mIsCertificate) {
							httpURLConnection = Http.getHttpsURLConnectionWithCert(httpUrl, mPassWord, mPath, context);
						} else {
							httpURLConnection = Http.getHttpsURLConnection(httpUrl);
						}
					} else {
						if (mCertInfo != null) {
							httpURLConnection = Http.getHttpsURLConnectionWithCert(httpUrl, mCertInfo.certPwd,
									mCertInfo.certPath, context);
						} else {
							LogUtils.logError("mCertInfo is null");
						}
					}
				}
			} else {
				LogUtils.logError("getHttpConnection url is null!");
			}
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (httpURLConnection != null) {
			httpURLConnection.setReadTimeout(timeout);
			httpURLConnection.setConnectTimeout(timeout);
		}
		// null is added as well. close() skips null entries.
		httpURLConnections.add(httpURLConnection);
		return httpURLConnection;
	}

	/**
	 * 下载文件
	 * 
	 * @param method
	 *            请求方法
	 */
	public static boolean getNetworkFile(Context context, EMMWWidgetData ef, String url, String method, File file) {
		// No content type, body string or JSON is given, so setHttpRequestConfig finds no body and
		// writes nothing.
		return downLoadFile(context, ef, url, new HttpRequrstInputVO("", "", null), method, file);

	}

	/**
	 * 带body数据下载文件
	 * 
	 * @param data
	 *            请求body json数据
	 * @param contentType
	 *            Content-Type
	 * @param method
	 *            请求方法
	 */
	public static boolean getNetworkFile(Context context, EMMWWidgetData ef, String url, JSONObject data,
			String contentType, String method, File file) {
		// The JSON data is written only when contentType is application/x-www-form-urlencoded. Any
		// other type takes the string-body branch in setHttpRequestConfig.
		return downLoadFile(context, ef, url, new HttpRequrstInputVO(contentType, "", data), method, file);
	}

	/**
	 * 解析cookies
	 * 
	 * @param url
	 *            请求的url
	 * @param headers
	 *            返回头中所有的值
	 */
	private static void handleCookie(Context context, String url, Map<String, List<String>> headers) {

		// Every value of Set-Cookie, Set-Cookie2, Cookie and Cookie2 is stored separately against
		// the request url. Map.get matches only these exact key spellings.
		if (headers != null) {
			List<String> val = headers.get("Set-Cookie");
			if (val != null) {
				for (String c : val) {
					EMMHttpURLConnection.setCookie(url, c);
				}
			}
			val = headers.get("Set-Cookie2");
			if (val != null) {
				for (String c : val) {
					EMMHttpURLConnection.setCookie(url, c);
				}
			}
			val = headers.get("Cookie");
			if (val != null) {
				for (String c : val) {
					EMMHttpURLConnection.setCookie(url, c);
				}
			}
			val = headers.get("Cookie2");
			if (val != null) {
				for (String c : val) {
					EMMHttpURLConnection.setCookie(url, c);
				}
			}

		}
	}

	/**
	 * 保存流信息到file
	 * 
	 * @param in
	 *            流信息
	 * @param file
	 *            保存的文件
	 */
	private static boolean saveInputStreamToFile(InputStream in, File file) {
		OutputStream output = null;
		boolean downloadSuccess = false;
		try {
			// FileOutputStream creates or truncates the file. An empty response therefore leaves
			// an empty file but returns false, because success needs at least one byte. The input
			// stream is closed by the caller.
			output = new FileOutputStream(file);
			byte buffer[] = new byte[4 * 1024];
			int len = 0;
			long fileSize = 0;
			while ((len = in.read(buffer, 0, buffer.length)) != -1) {
				fileSize += len;
				output.write(buffer, 0, len);
			}
			output.flush();
			if (fileSize > 0) {
				downloadSuccess = true;
			} else {
				LogUtils.logDebugO("getGetFileData fileSize=" + fileSize);
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (output != null) {
				try {
					output.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return downloadSuccess;
	}

	/**
	 * get请求
	 */
	public static HttpRequrstResultVO sendGetRequest(Context context, EMMWWidgetData ef, String url) {
		HttpRequrstInputVO httpRequrstInput = new HttpRequrstInputVO("", "", null);
		// GET with no body, no User-Agent and isEMM false.
		HttpRequrstResultVO result = sendHttpRequest(context, ef, url, httpRequrstInput, "GET", null, false, null);
		return result;
	}

	/**
	 * get请求
	 */
	public static HttpRequrstResultVO sendGetRequest(Context context, EMMWWidgetData ef, String url, String userAgent) {
		HttpRequrstInputVO httpRequrstInput = new HttpRequrstInputVO("", "", null);
		HttpRequrstResultVO result = sendHttpRequest(context, ef, url, httpRequrstInput, "GET", userAgent, false, null);
		return result;
	}

	/**
	 * 发送HTTP请求
	 */
	private static HttpRequrstResultVO sendHttpRequest(Context context, EMMWWidgetData ef, String url,
			HttpRequrstInputVO httpRequrstInput, String method, String userAgent, boolean isEMM,
			HttpRequestHeadVO headVo) {

		LogUtils.logDebugO("sendHttpRequest url:" + url);
		HttpURLConnection httpURLConnectio = EMMHttpURLConnection.getHttpURLConnection(context, url, 40000, isEMM);

		HttpRequrstResultVO result = new HttpRequrstResultVO();
		if (httpURLConnectio == null) {
			LogUtils.logError("sendHttpRequest get HttpRequrstResult error：" + url);
			// The returned result holds whatever defaults HttpRequrstResultVO gives, because no
			// request was made.
			return result;
		}
		setHttpRequestConfig(context, ef, url, httpURLConnectio, httpRequrstInput, method, userAgent, headVo);
		String resultStr = "";
		int responseCode = -1;
		try {
			// The code is read before the body. For error statuses getInputStream throws, so the
			// text stays "" and cookies are not stored, while the code is still kept.
			responseCode = httpURLConnectio.getResponseCode();
			LogUtils.logDebugO("responseCode = " + responseCode + " url:" + url);
			resultStr = InputStreamUtils.InputStreamTOString(httpURLConnectio.getInputStream());
			LogUtils.logDebugO(" res:" + resultStr + " url:" + url);
			EMMHttpURLConnection.handleCookie(context, url, httpURLConnectio.getHeaderFields());
		} catch (Exception e) {
			LogUtils.oe("sendHttpRequest:" + url + ":", e);
			e.printStackTrace();
		} finally {
			// The finally block fills the result on every path: responseCode stays -1 only if
			// getResponseCode itself failed.
			result.setResult(resultStr);
			result.setResponseCode(responseCode);
			try {
				httpURLConnectio.disconnect();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return result;
	}

	/**
	 * post请求
	 * 
	 * @param data
	 *            参数json 数据
	 */
	public static HttpRequrstResultVO sendPostRequestByFrom(Context context, EMMWWidgetData ef, String url,
			JSONObject data, boolean isEMM) {
		// Each JSON key becomes an encoded form field via writeFormByUriEncode.
		HttpRequrstInputVO httpRequrstInput = new HttpRequrstInputVO("application/x-www-form-urlencoded", "", data);
		HttpRequrstResultVO result = sendHttpRequest(context, ef, url, httpRequrstInput, "POST", null, isEMM, null);
		return result;
	}

	public static HttpRequrstResultVO sendPostRequestByFrom(Context context, EMMWWidgetData ef, String url,
			JSONObject data, boolean isEMM, HttpRequestHeadVO headVo) {
		// Same as the form POST above, with headVo adding jwtKey and userId headers when they are
		// non-empty.
		HttpRequrstInputVO httpRequrstInput = new HttpRequrstInputVO("application/x-www-form-urlencoded", "", data);
		HttpRequrstResultVO result = sendHttpRequest(context, ef, url, httpRequrstInput, "POST", null, isEMM, headVo);
		return result;
	}

	/**
	 * post请求
	 * 
	 * @param data
	 *            参数String 数据 二进制流
	 */
	public static HttpRequrstResultVO sendPostRequestByStream(Context context, EMMWWidgetData ef, String url,
			String data) {
		// The string body is sent as raw bytes from String.getBytes(), which uses the platform
		// default charset.
		HttpRequrstInputVO httpRequrstInput = new HttpRequrstInputVO("application/octet-stream", data, null);
		HttpRequrstResultVO result = sendHttpRequest(context, ef, url, httpRequrstInput, "POST", null, false, null);
		return result;
	}

	public static void setAppCanCertificate(AppCanCertVO cert) {
		// Affects only connections opened with isEMM true, from the next getHttpURLConnection call
		// on.
		mCertInfo = cert;
	}

	public static void setCertificate(boolean isEMM, String path, String pwd) {
		// The isEMM argument is stored as mIsCertificate, which switches certificate HTTPS for
		// connections opened with isEMM false.
		EMMHttpURLConnection.mIsCertificate = isEMM;
		EMMHttpURLConnection.mPassWord = pwd;
		EMMHttpURLConnection.mPath = path;
	}

	/**
	 * 设置cookies
	 * 
	 * @param url
	 *            url地址
	 * @param cookie
	 *            单个Cookie=。。。字符串
	 */
	private static final void setCookie(String url, String cookie) {
		EMMAgent.getInstance().getEUExEMMInstance().setCookie(url, cookie);
	}

	/**
	 * 发送请求前设置请求参数
	 */
	private static void setHttpRequestConfig(Context context, EMMWWidgetData ef, String url,
			HttpURLConnection httpURLConnection, HttpRequrstInputVO httpRequrstInput, String method, String userAgent,
			HttpRequestHeadVO headVo) {
		OutputStream os = null;
		PrintWriter writer = null;
		String dataStr = "";
		String contentType = httpRequrstInput.getContentType();
		// Headers must be added before connect(), because HttpURLConnection rejects request
		// property changes once connected.
		addHttpURLConnectionHeader(context, ef, httpURLConnection, url, contentType, userAgent, headVo);
		// 只记录请求头的名称，避免将cookie等凭据写入日志
		LogUtils.logDebugO("httpRequest header:" + httpURLConnection.getRequestProperties().keySet().toString());
		try {
			httpURLConnection.setInstanceFollowRedirects(true);
			httpURLConnection.setRequestMethod(method);
			// A body exists when the JSON is non-null or the string is non-empty. setDoOutput must
			// be decided before connect().
			boolean hasBody = httpRequrstInput.getDataJson() != null || !TextUtils.isEmpty(httpRequrstInput.getDataStr());
			httpURLConnection.setDoOutput(hasBody);
			httpURLConnection.connect();

			if (hasBody) {
				os = httpURLConnection.getOutputStream();
				// Form content type writes the JSON as key=value pairs. Every other type writes
				// the raw string body.
				if ("application/x-www-form-urlencoded".equals(contentType)) {
					writer = new PrintWriter(new OutputStreamWriter(os, "utf-8"));
					JSONObject data = httpRequrstInput.getDataJson();
					if (data != null) {
						writeFormByUriEncode(writer, httpRequrstInput.getDataJson());
						dataStr = data.toString();
					}
				} else {
					dataStr = httpRequrstInput.getDataStr();
					if (!TextUtils.isEmpty(dataStr)) {
						byte[] bytes = dataStr.getBytes();
						os.write(bytes, 0, bytes.length);
						os.flush();
					}
				}
			}
			// Exceptions here are only logged, so the caller still goes on to read the response
			// code.
			LogUtils.logDebugO("httpRequest data:" + dataStr);
		} catch (Exception e) {
			LogUtils.oe("sendHttpRequest:" + url + ":", e);
			e.printStackTrace();
		} finally {
			// os is closed before writer, and closing the writer then closes the same stream
			// again, which writeFormByUriEncode has already closed too.
			if (os != null) {
				try {
					os.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (writer != null) {
				writer.close();
			}
		}
	}

	/**
	 * 对数据进行uri编码
	 * 
	 * @param str
	 *            编译的数据
	 * @param enc
	 *            不进行转义的字符
	 */
	private static String uriEncode(String str, String enc) {
		// Android's Uri.encode keeps letters, digits and "_-!.~'()*" plus the characters in enc.
		// Everything else, including non-ASCII as UTF-8, becomes %XX.
		return Uri.encode(str, enc);
	}

	/**
	 * 编译请求的body数据
	 * 
	 * @param writer
	 *            流
	 * @param data
	 *            参数
	 */
	private static void writeFormByUriEncode(PrintWriter writer, JSONObject data) {
		// Keys and values are encoded with no extra kept characters, so {"a":"1 2","b":"x&y"}
		// yields "a=1%202&b=x%26y", in the JSONObject's key order.
		Iterator<String> iterator = data.keys();
		StringBuffer temp = new StringBuffer();
		while (iterator.hasNext()) {
			String key = iterator.next();
			String value = data.optString(key);
			if (TextUtils.isEmpty(value)) {
				value = "";
			}
			temp.append(uriEncode(key, "")).append("=").append(uriEncode(value, "")).append("&");
		}
		// Removes the trailing '&'. An empty object writes an empty string.
		int count = temp.length();
		if (count >= 1) {
			temp.deleteCharAt(count - 1);
		}
		writer.append(temp.toString());
		writer.flush();
		// Closing the writer also closes the connection's output stream, before
		// setHttpRequestConfig's finally runs.
		writer.close();
	}

}
