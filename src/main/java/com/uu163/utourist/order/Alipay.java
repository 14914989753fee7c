/*
 * Runs an Alipay payment on a background thread and reports the outcome to a listener through a
 * Handler created inside pay. The worker thread sends one of two messages: the SDK's result
 * string, or the message of any exception the SDK call throws. The Handler turns either into a
 * single onResult call. Because new Handler() binds to the calling thread's Looper, pay must be
 * called from a thread that has one, such as the UI thread.
 */
package com.uu163.utourist.order;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.alipay.android.app.sdk.AliPay;

public class Alipay {
    /**
     * Message codes shared by the worker thread and the Handler.
     */
    private static final int RQF_PAYRESULT = 1;
    private static final int RQF_NOALIPAY = 2;

    public static void pay(final Activity context, String out_trade_no, final AlipayListener listener)
    {
        final Handler mHandler=new Handler(){
            public void handleMessage(Message msg){
                switch(msg.what){
                    case RQF_PAYRESULT:
                        Result result = new Result((String)msg.obj);
                        // Only status 9000 counts as success; any other status reports false
                        // together with the result text.
                        Boolean ok = result.getStatus()==9000;
                        String memo = result.getResult();
                        if(listener!=null) listener.onResult(ok, memo);
                        break;
                    case RQF_NOALIPAY:
                        // The SDK call threw: reported as a failure with the exception's message.
                        if(listener!=null) listener.onResult(false, (String)msg.obj);
                        break;
                }
            }
        };
        final String orderInfo = out_trade_no;
        new Thread(){
            public void run(){
                try{
                    AliPay ali = new AliPay(context, mHandler);
                    String result = ali.pay(orderInfo);
                    Log.i("uu163", "result = "+result);
                    Message msg = new Message();
                    msg.what = RQF_PAYRESULT;
                    msg.obj = result;
                    mHandler.sendMessage(msg);
                }catch(Exception e) {
                    e.printStackTrace();
                    Message msg = new Message();
                    msg.what = RQF_NOALIPAY;
                    msg.obj = e.getMessage();
                    mHandler.sendMessage(msg);
                }
            }
        }.start();
    }

    public interface AlipayListener{
        void onResult(boolean bOK, String sMsg);
    }
}
