/*
 * Runs an NFC onboarding screen. It takes Wi-Fi settings and a sequence number from the launching
 * intent, waits for a tag, and writes a framed byte command to that tag four bytes at a time.
 * onCreate reads the extras, checks the adapter, prepares the foreground-dispatch filters and a
 * TagTechnologyRequest, and arms a timeout. onResume and onPause switch dispatch on and off. A tag
 * arriving as ACTION_TAG_DISCOVERED in onNewIntent is connected and handed to startConfig, which
 * builds the page commands that transceive sends in order. Progress and results go to the
 * MessageHandler singleton's handler. isWriteSuccess and isTimeout decide whether onDestroy
 * reports a stop.
 */
package com.gizwits.gizwifisdk.api.nfc;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentFilter;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.IsoDep;
import android.nfc.tech.MifareClassic;
import android.nfc.tech.MifareUltralight;
import android.nfc.tech.Ndef;
import android.nfc.tech.NfcA;
import android.nfc.tech.NfcB;
import android.nfc.tech.NfcF;
import android.nfc.tech.NfcV;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.gizwits.gizwifisdk.api.MessageHandler;
import com.gizwits.gizwifisdk.enumration.GizConfigureProcess;
import com.gizwits.gizwifisdk.enumration.GizWifiErrorCode;
import com.gizwits.gizwifisdk.log.SDKLog;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class NFCConfigActivity extends Activity{

    NfcAdapter adapter;
    NFCBgLinearlayout linearLayout;
    TextView tv_tip;
    TextView tv_tip2;
    NFCTouchView view;
    NFCCancelButton btn_cancel;
    /**
     * ssid, pwd, ip and bssid come from the intent extras of the same names and are passed
     * unchanged to startConfig on each tag tap.
     */
    String ssid;
    String pwd;
    String ip;
    String bssid;
    /**
     * Read from the "sn" extra, defaulting to 0, and echoed back as "sn" in every callBack result.
     */
    int configSN;
    PendingIntent mPendingIntent;
    // 过滤器
    IntentFilter[] mIntentFilter;
    /**
     * Delay in milliseconds before the timeout handler closes the screen; a missing "timeout"
     * extra gives 0, so the message is queued with no delay.
     */
    long timeout;
    /**
     * Lookup table for bytesToHex, where index 0..15 gives the upper-case hex digit.
     */
    protected final static char[] hexArray = "0123456789ABCDEF".toCharArray();
    private static final String MifareClassic = "MifareClassic";
    private static final String MifareUltralight = "MifareUltralight";
    private static final String IsoDep = "IsoDep";
    private static final String NfcA = "NfcA";
    private static final String NfcB = "NfcB";
    private static final String NfcF = "NfcF";
    private static final String NfcV = "NfcV";
    private static final String NdefType = "Ndef";
    /**
     * Of these names, only MifareIOS, NfcA and NdefType go into the TagTechnologyRequest built in
     * onCreate.
     */
    private static final String MifareIOS = "mifare";
    private static final String FelicaIOS = "felica";
    private static final String Iso15693IOS = "iso15693";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initView();

        adapter = NfcAdapter.getDefaultAdapter(this);
        ssid = getIntent().getStringExtra("ssid");
        pwd = getIntent().getStringExtra("pwd");
        ip = getIntent().getStringExtra("ip");
        bssid = getIntent().getStringExtra("bssid");
        configSN = getIntent().getIntExtra("sn", 0);
        timeout = getIntent().getLongExtra("timeout", 0);
        SDKLog.e("nfcconfig:"+ssid + " "+ip + " "+bssid);

        // With no NFC hardware, or with NFC switched off, the screen reports
        // GIZ_SDK_NOT_SUPPORT_NFC and closes; the return stops the rest of setup from running.
        if (adapter == null || !adapter.isEnabled()) {
            callBack(GizWifiErrorCode.GIZ_SDK_NOT_SUPPORT_NFC);
            finish();
            return;
        }

        updateConfigProcess(GizConfigureProcess.GizConfigureDidBecomeActive);

        // FLAG_ACTIVITY_SINGLE_TOP makes each dispatched tag intent come back to this running
        // instance through onNewIntent instead of starting another copy.
        mPendingIntent = PendingIntent.getActivity(this, 0, new Intent(this,
                getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), 0);
        // 创建一个INTENT FILTER
        IntentFilter ndef = new IntentFilter(NfcAdapter.ACTION_NDEF_DISCOVERED);
        IntentFilter tech = new IntentFilter(NfcAdapter.ACTION_TAG_DISCOVERED);
        IntentFilter techDis = new IntentFilter(NfcAdapter.ACTION_TECH_DISCOVERED);
        try {
            // 匹配任意MIME类型的NDEF数据
            ndef.addDataType("*/*");
        } catch (IntentFilter.MalformedMimeTypeException e) {
            e.printStackTrace();
        }
        // 赋值给mIntentFilter
        mIntentFilter = new IntentFilter[] {ndef,tech,techDis};
        ArrayList<String> techList = new ArrayList<>();
        techList.add(MifareIOS);
        techList.add(NfcA);
        techList.add(NdefType);
        // onNewIntent connects this request to each tag, and transceive reads its tech type and
        // handle to send the pages.
        techRequest = new TagTechnologyRequest(techList);

        // Arms the timeout: after timeout ms the field handler gets message 101 and finishes the
        // activity, unless onDestroy has removed the message first.
        handler.sendEmptyMessageDelayed(101, timeout);
    }

    /**
     * Builds the UI in code: a transparent RelativeLayout holding a vertical NFCBgLinearlayout
     * with a prompt, an NFCTouchView, a hint and a cancel button.
     */
    public void initView(){
        RelativeLayout layoutTop = new RelativeLayout(this);
        layoutTop.setBackgroundColor(this.getColor(android.R.color.transparent));
        linearLayout = new NFCBgLinearlayout(this);
        linearLayout.setPadding(100, 100, 100, 100);
        linearLayout.setGravity(Gravity.CENTER);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        linearLayout.setBackgroundColor(this.getColor(android.R.color.transparent));
        layoutTop.setPadding(20, 0, 20, 0);
        layoutTop.addView(linearLayout);
        // The cast works because addView has already attached default RelativeLayout params;
        // before addView, getLayoutParams would return null.
        RelativeLayout.LayoutParams rll = (RelativeLayout.LayoutParams) linearLayout.getLayoutParams();
        rll.height = LinearLayout.LayoutParams.WRAP_CONTENT;
        rll.width = LinearLayout.LayoutParams.MATCH_PARENT;
        linearLayout.setLayoutParams(rll);

        setContentView(layoutTop);

        tv_tip = new TextView(this);
        tv_tip.setText("已准备好扫描");
        tv_tip.setGravity(Gravity.CENTER);
        tv_tip.setTextSize(TypedValue.COMPLEX_UNIT_DIP,25);
        tv_tip.setTextColor(this.getColor(android.R.color.darker_gray));
        linearLayout.addView(tv_tip);

        view = new NFCTouchView(this);
        linearLayout.addView(view);
        // Same pattern: the view was added to a LinearLayout first, so its params are
        // LinearLayout.LayoutParams and can be resized in place.
        LinearLayout.LayoutParams lll = (LinearLayout.LayoutParams) view.getLayoutParams();
        lll.height = getDp(110);
        lll.width = getDp(110);
        lll.gravity = Gravity.CENTER_HORIZONTAL;
        lll.topMargin = getDp(50);
        view.setBackgroundColor(this.getColor(android.R.color.transparent));
        view.setLayoutParams(lll);

        tv_tip2 = new TextView(this);
        tv_tip2.setText("请靠近标签，建议停留3s以上");
        tv_tip2.setGravity(Gravity.CENTER);
        tv_tip2.setPadding(0, getDp(50), 0, 0);
        tv_tip2.setTextSize(TypedValue.COMPLEX_UNIT_DIP,15);
        tv_tip2.setTextColor(this.getColor(android.R.color.black));
        linearLayout.addView(tv_tip2);

        btn_cancel = new NFCCancelButton(this);
        linearLayout.addView(btn_cancel);
        btn_cancel.setText("取消");
        btn_cancel.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) btn_cancel.getLayoutParams();
        layoutParams.height = LinearLayout.LayoutParams.WRAP_CONTENT;
        layoutParams.width = LinearLayout.LayoutParams.MATCH_PARENT;
        layoutParams.topMargin = getDp(50);
        btn_cancel.setLayoutParams(layoutParams);
        btn_cancel.setTextColor(this.getColor(android.R.color.black));
        btn_cancel.setBackgroundColor(this.getColor(android.R.color.transparent));
        // Cancel only finishes; since neither flag is set, onDestroy then reports
        // GIZ_SDK_ONBOARDING_STOPPED.
        btn_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        // Sizes the window to full width and content height and pins it to the bottom edge of the
        // screen.
        getWindow().setLayout(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        getWindow().setGravity(Gravity.BOTTOM);
    }

    /**
     * Converts dp to pixels using the display density and truncates the result; for example, 110
     * dp at density 2.0 gives 220 px.
     */
    public int getDp(int value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                        value, getResources().getDisplayMetrics());
    }

    @Override
    protected void onResume() {
        super.onResume();
        // 启用前台调度，由当前界面优先接收NFC标签
        adapter.enableForegroundDispatch(this,
                mPendingIntent, mIntentFilter, null);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // 当前应用程序的活动推迟前台调度系统。确保按正确的顺序称呼它。
        // 意思是如果我们的应用退到后台，我们就暂停了扫描和读取
        adapter.disableForegroundDispatch(this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // readNfcTag yields text only for NDEF intents, and here its result is only logged.
        String nfcInfo = readNfcTag(intent);
        String action = intent.getAction();

        if(!TextUtils.isEmpty(nfcInfo))
            Log.e("getTag", nfcInfo + " " + action);
        else
            Log.e("getTag", "error " + action);

        Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
        if(action.equals(NfcAdapter.ACTION_NDEF_DISCOVERED)){
            Ndef ndef = Ndef.get(tag);
            Parcelable[] NDEFMesg = intent.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES);
        } else {
            if (action.equals(NfcAdapter.ACTION_TECH_DISCOVERED)) {
                if (Arrays.asList(tag.getTechList()).contains(Ndef.class.getName())) {
                    Ndef ndef = Ndef.get(tag);
                }
            } else if (action.equals(NfcAdapter.ACTION_TAG_DISCOVERED)) {
                for(int i = 0;i< tag.getTechList().length;i++){
                    Log.e("getTag", "getTag " + tag.getTechList()[i]);
                }
                // The tag is connected before startConfig because transceive sends through the
                // handle that techRequest holds; the connect result is only logged.
                Log.e("getTag", "connectResult:"+ techRequest.connect(tag));

                // Each TAG_DISCOVERED tap rebuilds the command list and restarts from the first
                // page, so a failed write can be retried by tapping again.
                startConfig(ssid, pwd, ip, bssid);
            }
        }
    }

    private TagTechnologyRequest techRequest = null;

    /**
     * Header bytes are 01, a Chinese flag, 55 and AA. Four fields follow, each made of an ASCII
     * tag byte ('s', 'p', 'i' or 'b'), a length byte and the data. An UnsupportedEncodingException
     * is only printed, and nothing is sent.
     */
    public void startConfig(String ssid, String pwd, String ip, String bssid) {
        byte[] ssidByte = new byte[0];
        byte[] pwdByte = new byte[0];
        byte[] ipByte = new byte[0];
        byte[] bssidByte = new byte[0];
        try {
            // Set only from the SSID, yet it also fills header byte 1 and decides whether bssid
            // bytes are produced.
            boolean isChinese = false;
            if (!TextUtils.isEmpty(ssid)) {
                isChinese = isContainChinese(ssid);
                // An SSID containing a character in U+4E00..U+9FA5 is sent as its GBK
                // percent-encoded text, so each such character becomes six ASCII bytes like
                // %XX%XX; otherwise the raw UTF-8 bytes are sent.
                String encodedSsid = URLEncoder.encode(ssid, "GBK");
                ssidByte = isChinese ? encodedSsid.getBytes("UTF-8") : ssid.getBytes("UTF-8");
            }
            if (!TextUtils.isEmpty(pwd)) {
                pwdByte = pwd.getBytes("UTF-8");
            }
            if (!TextUtils.isEmpty(ip)) {
                ipByte = ip.getBytes("UTF-8");
            }
            if (!TextUtils.isEmpty(bssid)) {
                // A colon-separated bssid is packed only for a Chinese SSID; otherwise the 'b'
                // field carries length 0. Each part needs at least two characters: "aa:bb" becomes
                // "AA", "BB", which charToByte turns into 0xAA and 0xBB.
                if (bssid.contains(":") && isChinese) {
                    String[] strArray = bssid.toUpperCase().split(":");
                    bssidByte = new byte[strArray.length];
                    for (int i = 0; i < bssidByte.length; i++) {
                        bssidByte[i] = (byte) (charToByte(strArray[i].charAt(0)) << 4 | charToByte(strArray[i].charAt(1)));
                    }
                }
            }
            // Total size is 12 plus the four data lengths; for example, ssid "abc", pwd "12345678"
            // and empty ip and bssid give 12 + 3 + 8 = 23 bytes.
            byte[] commond = new byte[1 + 1 + 2 + 1 + 1 + (ssidByte.length + 1 + 1 + pwdByte.length + 1 + 1 + ipByte.length + 1 + 1 + bssidByte.length)];
            commond[0] = 0x01;
            commond[1] = (byte) (isChinese ? 0x01 : 0x00);
            commond[2] = 0x55;
            commond[3] = (byte) 0xAA;

            // Each field starts right after the previous field's data: 's' sits at 4, its length
            // at 5 and its data at 6, and later offsets add the earlier lengths. Length bytes keep
            // only the low eight bits.
            commond[4] = "s".getBytes("UTF-8")[0];
            commond[5] = (byte) (ssidByte.length & 0xFF);
            System.arraycopy(ssidByte, 0, commond, 6, ssidByte.length);

            commond[6 + ssidByte.length] = "p".getBytes("UTF-8")[0];
            commond[7 + ssidByte.length] = (byte) (pwdByte.length & 0xFF);
            System.arraycopy(pwdByte, 0, commond, 8 + ssidByte.length, pwdByte.length);

            commond[8 + ssidByte.length + pwdByte.length] = "i".getBytes("UTF-8")[0];
            commond[9 + ssidByte.length + pwdByte.length] = (byte) (ipByte.length & 0xFF);
            System.arraycopy(ipByte, 0, commond, 10 + ssidByte.length + pwdByte.length, ipByte.length);

            commond[10 + ssidByte.length + pwdByte.length + ipByte.length] = "b".getBytes("UTF-8")[0];
            commond[11 + ssidByte.length + pwdByte.length + ipByte.length] = (byte) (bssidByte.length & 0xFF);
            System.arraycopy(bssidByte, 0, commond, 12 + ssidByte.length + pwdByte.length + ipByte.length, bssidByte.length);

            Log.e("commond:", "length " + commond.length);

            // Each four-byte chunk is wrapped as 0xA2, a page index counting up from 48, and the
            // four bytes. For the 23-byte example, allCount is 5 (pages 48..52) and residue 3 adds
            // page 53, whose last byte stays 0.
            int allCount = commond.length / 4;
            // Clearing first stops pages from an earlier tap from being sent again.
            commandList.clear();
            for (int i = 0; i < allCount; i++) {
                byte[] subCommond = new byte[6];
                subCommond[0] = (byte)0xA2;
                subCommond[1] = (byte) (48 + i);
                System.arraycopy(commond, i * 4, subCommond, 2, 4);
                commandList.add(subCommond);
            }
            int residue = commond.length % 4;
            if(residue != 0) {
                byte[] subCommond = new byte[6];
                subCommond[0] = (byte)0xA2;
                subCommond[1] = (byte) (48 + allCount);
                System.arraycopy(commond, allCount * 4, subCommond, 2, residue);
                commandList.add(subCommond);
            }

            transceive(0);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    /**
     * Filled by startConfig and read by transceive; entry i holds the write for page 48 + i.
     */
    private List<byte[]> commandList = new ArrayList<>();

    /**
     * Sends entries in order, calling itself with pos + 1 after each reply. Once pos passes the
     * end, it reports success, sets isWriteSuccess, shows the done state and finishes after one
     * second. Any exception during a send stops the chain, reports failure and leaves the screen
     * open for another tap.
     */
    public void transceive(int pos){
        if (pos >= commandList.size()){
            updateConfigProcess(GizConfigureProcess.GizConfigureDidSendDataSuccess);
            isWriteSuccess = true;
            btn_cancel.setVisibility(View.INVISIBLE);
            tv_tip.setVisibility(View.INVISIBLE);
            view.setLike();
            tv_tip2.setText("操作成功");
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    finish();
                }
            }, 1000);
            return;
        }
        byte[] commond = commandList.get(pos);
        byte[] response = new byte[0];
        // Locks on the activity; the recursive call takes the same lock again on the same thread,
        // which Java monitors allow.
        synchronized (this) {
            if (techRequest != null) {
                try {
                    // The tech type string picks the cast used for transceive; a type not in this
                    // list leaves response empty and still moves on to the next page.
                    String nfcType = techRequest.getTechType();
                    final TagTechnology tagTechnology = techRequest.getTechHandle();
                    if(nfcType.equals("NfcA")){
                        response = ((NfcA)tagTechnology).transceive(commond);
                    }else if (nfcType.equals("NfcB")){
                        response = ((NfcB)tagTechnology).transceive(commond);
                    }else if (nfcType.equals("NfcF")){
                        response = ((NfcF)tagTechnology).transceive(commond);
                    }else if(nfcType.equals("NfcV")){
                        response = ((NfcV)tagTechnology).transceive(commond);
                    }else if(nfcType.equals("IsoDep")){
                        response = ((IsoDep)tagTechnology).transceive(commond);
                    }else if(nfcType.equals("MifareClassic")){
                        response = ((MifareClassic)tagTechnology).transceive(commond);
                    }else if(nfcType.equals("MifareUltralight")){
                        response = ((MifareUltralight)tagTechnology).transceive(commond);
                    }
                    Log.e("getTag", bytesToHex(response));
                    transceive(pos + 1);
                } catch (Exception e) {
                    updateConfigProcess(GizConfigureProcess.GizConfigureDidSendDataFailed);
                    isWriteSuccess = false;
                    tv_tip2.setText("写入失败,请重新靠近标签");
                }
            }
        }
    }

    /**
     * Returns true as soon as find() meets one character in U+4E00..U+9FA5 anywhere in the string;
     * an empty string gives false.
     */
    public static boolean isContainChinese(String str) {
        Pattern p = Pattern.compile("[\u4e00-\u9fa5]");
        Matcher m = p.matcher(str);
        if (m.find()) {
            return true;
        }
        return false;
    }

    /**
     * Writes two upper-case hex digits per byte, high nibble first; for example, {0x0A, 0xFF}
     * gives "0AFF" and an empty array gives "".
     */
    public static String bytesToHex(byte[] bytes) {
        char[] hexChars = new char[bytes.length * 2];
        for ( int j = 0; j < bytes.length; j++ ) {
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }

    /**
     * Returns a hex digit's position in the table, 0..15, so callers must upper-case first; any
     * other character gives -1.
     */
    private static byte charToByte(char c) {
        return (byte) "0123456789ABCDEF".indexOf(c);
    }

    /**
     * Returns the text of the first record of the first NDEF message. It returns null for a
     * non-NDEF action, for no messages, and for a record that is not well-known text or fails to
     * parse, because that exception is swallowed here.
     */
    public static String readNfcTag(Intent intent) {
        NdefMessage[] msgs = null;
        String str = null;
        if (NfcAdapter.ACTION_NDEF_DISCOVERED.equals(intent.getAction())) {

            Parcelable[] rawMsgs = intent.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES);
            if (rawMsgs != null) {

                msgs = new NdefMessage[rawMsgs.length];
                for (int i = 0; i < rawMsgs.length; i++) {
                    msgs[i] = (NdefMessage) rawMsgs[i];
                    byte[] payload = msgs[i].toByteArray();
                }
            }
            if (msgs != null) {
                try {
                    NdefRecord record = msgs[0].getRecords()[0];
                    str = parseTextRecord(record);
                } catch (Exception e) {
                }
            }
        }
        return str;
    }

    /**
     * Reads a text record. Bit 7 of the status byte (octal 0200) picks UTF-16 over UTF-8, and its
     * low six bits (octal 0077) give the language code length. For example, payload 02 'e' 'n' 'H'
     * 'i' yields "Hi". Any decode error becomes an IllegalArgumentException.
     */
    private static String parseTextRecord(NdefRecord record) {
        if (record.getTnf() != NdefRecord.TNF_WELL_KNOWN)
            return null;

        if (!Arrays.equals(record.getType(), NdefRecord.RTD_TEXT))
            return null;

        try {
            byte[] payload = record.getPayload();
            String textEncoding = ((payload[0] & 0200) == 0) ? "UTF-8" : "UTF-16";
            int languageCodeLength = payload[0] & 0077;
            String languageCode = new String(payload, 1, languageCodeLength, "US-ASCII");
            return new String(payload, languageCodeLength + 1, payload.length - languageCodeLength - 1, textEncoding);
        } catch (Exception e) {
            throw new IllegalArgumentException();
        }
    }

    /**
     * Set only by transceive, on success or on failure, and read in onDestroy.
     */
    boolean isWriteSuccess = false;
    /**
     * Set only by the timeout handler, so that onDestroy skips the stop report after a timeout.
     */
    boolean isTimeout = false;
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops any pending timeout so it cannot fire after the activity is gone.
        handler.removeMessages(101);

        // Reports a stop only when the screen closed without a full write and without a timeout,
        // for example through the cancel button.
        if(!isWriteSuccess && !isTimeout)
            callBack(GizWifiErrorCode.GIZ_SDK_ONBOARDING_STOPPED);
    }

    /**
     * 回调
     */
    public void callBack(GizWifiErrorCode errCode) {
        // The result travels as a JSON string holding errorCode, sn and cmd under MSG_NFC_RESULT;
        // without a MessageHandler handler, it is dropped.
        JSONObject argsObj = new JSONObject();
        try {
            argsObj.put("errorCode", errCode.getResult());
            argsObj.put("sn", configSN);
            argsObj.put("cmd", MessageHandler.CMD_NFC_CONFIG);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Message msg = new Message();
        msg.what = MessageHandler.MSG_NFC_RESULT;
        msg.obj = argsObj.toString();
        // This local variable is the MessageHandler singleton's handler and shadows the timeout
        // field, so sending here does not finish this screen.
        Handler handler = MessageHandler.getSingleInstance().getHandler();
        if (handler != null) {
            handler.sendMessage(msg);
        }
    }

    /**
     * Progress is reported under MSG_CONFIGURE_PROCESS with the enum itself as the payload.
     */
    private void updateConfigProcess(GizConfigureProcess process) {
        Message msg = new Message();
        msg.what = MessageHandler.MSG_CONFIGURE_PROCESS;
        msg.obj = process;
        // A null handler means the progress update is silently dropped.
        Handler handler = MessageHandler.getSingleInstance().getHandler();
        if (handler != null) {
            handler.sendMessage(msg);
        }
    }

    /**
     * Overrides dispatchMessage, so any message or posted Runnable reaching this handler marks a
     * timeout and finishes, whatever its what value; the only message sent to it here is 101 from
     * onCreate.
     */
    Handler handler = new Handler(){
        @Override
        public void dispatchMessage(Message msg) {
            isTimeout = true;
            finish();
        }
    };
}
