/*
 * Pays for the order passed in as ordNo through a two-step exchange. The user enters a phone
 * number plus either the last six card digits or a bank nickname. doNext asks the server to send a
 * dynamic password. Its successful reply reveals the submit panel and stores the serial number and
 * submit time. doSubmit sends those values back with the entered password. On success the activity
 * returns RESULT_OK with pay_result set to success; on failure it stays open so the user can
 * retry.
 */
package com.uu163.utourist.order;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.valrivio.common.sketch.Dialogs;
import com.valrivio.common.utils.Utility;
import com.valrivio.uiparts.views.ToastEx;
import com.uu163.utourist.R;
import com.uu163.utourist.api.JsonInvoke;
import com.uu163.utourist.api.Order;

import org.json.JSONObject;

//工行E支付：先申请动态密码，再提交动态密码完成支付。
public class IcbcActivity extends FragmentActivity {
    private String mOrderNo=null;
    /**
     * Both stay empty until doNext gets retCode 1; doSubmit passes them to submitEPay to identify
     * which password request is being answered.
     */
    private String mSerialNo = "";
    private String mSubmitTime = "";

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order_icbc);
        Intent intent = getIntent();
        Bundle extras = intent!=null? intent.getExtras() : null;
        // Without extras there is no order number, so the screen backs out at once.
        if(extras==null){
            onBackPressed();
        }else {
            mOrderNo = extras.getString("ordNo");
        }
    }

    public void doNext(View v){
        String phone = ((EditText)findViewById(R.id.phone)).getText().toString().trim();
        String cardNo = ((EditText)findViewById(R.id.cardNo)).getText().toString().trim();
        if(!Utility.isMobileNO(phone)){
            ToastEx.makeText(this, "请输入合法的手机号码！", Toast.LENGTH_SHORT).show();
        }else if(cardNo.isEmpty()){
            ToastEx.makeText(this, "请输入合法卡号后6位或者工行昵称！", Toast.LENGTH_SHORT).show();
        }else{
            // Only exactly six ASCII digits count as card digits. For example, 123456 is sent as a
            // card number, while 12345a or 1234567 is sent as a nickname, and isCardNo tells the
            // server which it is.
            boolean isCardNo = cardNo.length()==6;
            for(int i=0; i<cardNo.length() && isCardNo; i++){
                char chr = cardNo.charAt(i);
                if(chr<'0' || chr>'9') isCardNo = false;
            }
            Order.applyEPay(phone, mOrderNo, isCardNo, cardNo, new JsonInvoke.OnResultListener() {
                @Override
                public void onOK(JSONObject jso) {
                    // A missing retCode, retInfo, PaySerialNo or SubmitTime throws, and the
                    // exception text is shown instead of revealing the submit panel.
                    try{
                        String retCode = jso.getString("retCode");
                        String retInfo = jso.getString("retInfo");
                        if(!retCode.equals("1")){ ///等于1 成功,否则失败
                            ToastEx.makeText(IcbcActivity.this, retInfo, Toast.LENGTH_LONG).show();
                        }else{
                            findViewById(R.id.submit_panel).setVisibility(View.VISIBLE);
                            Dialogs.showMessage(IcbcActivity.this, "提示", "动态密码已发送您手机！");
                            // A later successful doNext overwrites these, so doSubmit always
                            // answers the most recent password request.
                            mSerialNo = jso.getString("PaySerialNo");
                            mSubmitTime = jso.getString("SubmitTime");
                            ((EditText)findViewById(R.id.code)).setHint("（发送编号为"+mSerialNo+"）");
                        }
                    }catch(Exception ex){
                        ex.printStackTrace();
                        ToastEx.makeText(IcbcActivity.this, ex.toString(), Toast.LENGTH_LONG).show();
                    }
                }

                @Override
                public void onNG(boolean netError, String msg) {
                    ToastEx.makeText(IcbcActivity.this, msg, Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    public void doSubmit(View v){
        String code = ((EditText)findViewById(R.id.code)).getText().toString().trim();
        if(code.isEmpty()){
            ToastEx.makeText(this, "请输入动态密码！", Toast.LENGTH_SHORT).show();
        }else {
            Order.submitEPay(code, mOrderNo, mSerialNo, mSubmitTime, new JsonInvoke.OnResultListener() {
                @Override
                public void onOK(JSONObject jso) {
                    try{
                        String retCode = jso.getString("retCode");
                        String retInfo = jso.getString("retInfo");
                        boolean ok = retCode.equals("1");//工行返回状态码 成功 1，交易失败将返回其它数字码。
                        if(ok){
                            // An empty retInfo is replaced by a default message, so the toast is
                            // never blank in either branch.
                            if(retInfo==null || retInfo.length()<1) retInfo = "支付成功";
                            ToastEx.makeText(IcbcActivity.this, retInfo, Toast.LENGTH_SHORT).show();
                            // The result intent carries pay_result=success alongside RESULT_OK;
                            // failures do not set a result and keep the screen open for another
                            // attempt.
                            Intent intent = new Intent();
                            intent.putExtra("pay_result", "success");
                            setResult(RESULT_OK, intent);
                            IcbcActivity.this.finish();
                        }else{
                            if(retInfo==null || retInfo.length()<1) retInfo = "支付失败";
                            ToastEx.makeText(IcbcActivity.this, retInfo, Toast.LENGTH_LONG).show();
                        }
                    }catch(Exception ex){
                        ex.printStackTrace();
                        ToastEx.makeText(IcbcActivity.this, ex.toString(), Toast.LENGTH_LONG).show();
                    }
                }

                @Override
                public void onNG(boolean netError, String msg) {
                    ToastEx.makeText(IcbcActivity.this, msg, Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    public void doGoBack(View v){
        onBackPressed();
    }
}
