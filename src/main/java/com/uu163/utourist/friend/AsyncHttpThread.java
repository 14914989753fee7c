/*
 * Long-poll worker. In a loop it posts a JSON request for one API method to the URL from
 * JsonInvoke.getAsyncUrl(), blocks until the server answers, and hands the parsed reply to the
 * subclass's onResult on this worker thread. Request parameters come from setParam and updateParam
 * and are serialized afresh on every pass; while no user is logged in or setInvalid(true) holds,
 * the loop only sleeps. shutdown sets the quit flag, interrupts the thread and disconnects the
 * current connection under mSyncObject so a blocked read ends, then waits briefly for the thread
 * to die.
 */
package com.uu163.utourist.friend;

import android.util.Log;

import com.uu163.utourist.api.JsonInvoke;
import com.uu163.utourist.user.LoginActivity;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.URL;
import java.util.Map;

import org.json.JSONObject;

/**
 * 聊天接收消息的工作线程类
 */
public abstract class AsyncHttpThread extends Thread {
    /**
     * Guards mMessageConnection together with the quit check, so shutdown cannot miss a connection
     * that run is about to open.
     */
    private Object mSyncObject = 0;                                          //线程同步用
    private HttpURLConnection mMessageConnection = null;						    //与服务器聊天消息的连接
    private Map<String, Object> mInvokeParam = null;						        //接口调用的参数
    private String mApiMethodName = null;		                                    //正在等待接口调用的方法
    private boolean mPaused = false;
    private boolean mQuited = false;

    /**
     * 构造函数
     *
     * @param apiName
     */
    public AsyncHttpThread(String apiName) {
        mApiMethodName = apiName;
    }

    /**
     * 设置接口参数
     *
     * @param params
     */
    public void setParam(Map<String, Object> params) {
        synchronized (mSyncObject) {
            // The map is held by reference and read on each later request, so changes the caller
            // makes to it afterwards also reach the server.
            mInvokeParam = params;
        }
    }

    public void updateParam(String key, Object value) {
        // Changes the map given to setParam in place, and the next request carries the new value.
        // Without an earlier setParam the call does nothing.
        if (mInvokeParam != null) {
            mInvokeParam.put(key, value);
        }
    }

    /**
     * 启动工作线程
     */
    public void startup() {
        // Uses Thread.start, so it can be called only once per object.
        start();
    }

    /**
     * 停止工作线程
     */
    public void shutdown() {
        Log.e("dylan", "a");
        synchronized (mSyncObject) {
            Log.e("dylan", "b");
            // Set under the lock, so run either sees the flag before opening a connection or has
            // already stored that connection for the disconnect below.
            mQuited = true;
            // Wakes run out of any of its sleeps.
            interrupt();
            if (mMessageConnection != null) {
                Log.e("dylan", "c");
                mMessageConnection.disconnect();
            }
        }

        try {
            // Up to 10 waits of 300 ms, so shutdown returns within about 3 s even if the thread is
            // still alive. disconnect is repeated on each wait.
            for (int i = 0; i < 10 && isAlive(); i++) {
                Log.e("dylan", "d");
                if (mMessageConnection != null) {
                    mMessageConnection.disconnect();
                }
                join(300);
                Log.e("dylan", "e");
            }
        } catch (Exception ex) {
        }
    }

    /**
     * 配合重新登陆、暂停长连接
     */
    public void setInvalid(boolean invalid) {
        // Read at the top of each pass; a request already waiting for its reply is not cut short.
        mPaused = invalid;
    }

    @Override
    final public void run() {
        Log.e("dylan", "receive, message thread in.");
        // 循环发起长连接请求，等待服务器返回新消息。
        String async_url;
        while (!mQuited) {
            try {
                Log.e("dylan", "1");
                // A user id of 0 from getUserId_2() is taken to mean no logged-in user.
                if (LoginActivity.getUserId_2() == 0 || mPaused) {
                    // 当前无用户登陆情况，暂不监听
                    Log.w("dylan", "receive, no user login.");
                    Thread.sleep(1000);
                    continue;
                }

                // Fetched on each pass, so a changed URL applies from the next request.
                async_url = JsonInvoke.getAsyncUrl();
                Log.e("dylan", "2");

                synchronized (mSyncObject) {
                    // Checked again under the lock because shutdown may have run since the loop
                    // test.
                    if (mQuited) {
                        break;
                    }
                    mMessageConnection = (HttpURLConnection) new URL(async_url).openConnection();
                }

                Log.e("dylan", "3");

                if (!mQuited) {
                    // Both timeouts are in milliseconds; the long read timeout lets the request
                    // wait a long time for the server's reply.
                    mMessageConnection.setConnectTimeout(0x36ee80);
                    mMessageConnection.setReadTimeout(0x112a880);
                    mMessageConnection.setRequestMethod("POST");					//两种提交数据的方式, GET和POST
                    mMessageConnection.setDoInput(true);
                    mMessageConnection.setDoOutput(true);
                    mMessageConnection.setRequestProperty("Connection", "Keep-Alive");
                    mMessageConnection.setRequestProperty("Content-Type", "application/json");
                    mMessageConnection.connect();

                    JSONObject json_param = new JSONObject();
                    // Without setParam the request carries an empty parameter object.
                    if (mInvokeParam != null) {
                        for (Map.Entry<String, Object> pair : mInvokeParam.entrySet()) {
                            if (pair.getValue() instanceof Integer) {
                                json_param.put(pair.getKey(), (Integer) pair.getValue());
                            } else {
                                json_param.put(pair.getKey(), pair.getValue());
                            }
                        }
                    }

                    // JsonInvoke.getParam wraps the method name and parameters into the request
                    // body.
                    String json_str = JsonInvoke.getParam(mApiMethodName, json_param);
                    Log.i("dylan", mApiMethodName + " request： " + json_str);

                    OutputStream out_stream = mMessageConnection.getOutputStream();
                    out_stream.write(json_str.getBytes());
                    out_stream.close();

                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    Log.e("dylan", "4");
                    // Blocks until the server replies. The whole body is then read to end of
                    // stream before parsing.
                    InputStream in_stream = mMessageConnection.getInputStream();

                    Log.e("dylan", "5");
                    byte[] bytes = new byte[1024];
                    for (int i = in_stream.read(bytes); i != -1; i = in_stream.read(bytes)) {
                        baos.write(bytes, 0, i);
                    }
                    in_stream.close();

                    json_str = baos.toString("UTF-8");
                    Log.i("dylan", mApiMethodName + " response: " + json_str);
                    JSONObject json_resp = new JSONObject(json_str);

                    // A reply without result, or a failed reply without reason, throws
                    // JSONException. It is handled as a generic error with a 3 s retry.
                    String result = json_resp.getString("result");
                    if (result.equals("OK")) {
                        onResult(this, json_resp, true, null);
                    } else {
                        String reason = json_resp.getString("reason");
                        onResult(this, json_resp, false, reason);
                        Log.e("dylan", mApiMethodName + " response: " + reason);

                        // After a failed reply the next request waits 10 s. An interrupt from
                        // shutdown during this wait ends the thread.
                        Thread.sleep(10000);
                    }
                    // After a success the next request is sent at once; finally disconnects this
                    // connection first.
                    continue;
                }
            } catch (SocketException se) {
                //如果是客户端主动关闭，则这里会触发这个异常，线程退出
                Log.e("dylan", "6");
                if (!mQuited) {
                    // Otherwise the network dropped or the server refused or reset the
                    // connection, which is retried after 3 s like any other error.
                    try {
                        Thread.sleep(3000);
                    } catch (InterruptedException iex) {
                        iex.printStackTrace();
                    }
                    continue;
                }
            } catch (InterruptedException ie) {
                //如果是客户端关闭中断，则触发这个异常，线程退出
                Log.e("dylan", "7");
            } catch (Exception ex) {
                // Any other error, such as an I/O failure or an unparsable reply, retries after 3
                // s unless the thread is quitting; the while test then ends the loop.
                Log.e("dylan", "8");
                ex.printStackTrace();
                try {
                    if (!mQuited) {
                        Thread.sleep(3000);
                    }
                } catch (InterruptedException iex) {
                    iex.printStackTrace();
                }
                continue;
            } finally {
                // The request's connection is let go, also when a write, read or parse threw.
                if (mMessageConnection != null) {
                    mMessageConnection.disconnect();
                }
            }
            // Reached after a SocketException during shutdown, InterruptedException, or shutdown
            // seen before the request, and ends the thread.
            break;
        }

        Log.e("dylan", "receive, message thread out.");
    }

    /**
     * Called on this worker thread for every parsed reply, with successful true only when result
     * is "OK". On false, errorMessage is the reply's reason. jsonResponse is the whole reply in
     * both cases.
     */
    public abstract void onResult(AsyncHttpThread instance, JSONObject jsonResponse, boolean successful, String errorMessage);
}
