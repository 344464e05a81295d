/*
 * Shows the membership purchase screen and carries a purchase from package choice to payment.
 * onCreate builds the package, payment-method, perk and review lists, then requests the packages;
 * every server reply arrives in onResponse, which branches on the request id (0 packages, 1 new
 * order, 2 WeChat order, 3 Alipay order, 4 order status). Picking a package in selectPayItem fills
 * price, title, days and subjectId, which createOrder sends; the orderId from reply 1 is kept and
 * reused by the payment request, the QR dialog's status check and the success screen. Alipay runs
 * on a worker thread and reports back through payHandler, while WeChat either opens the app or
 * shows a QR code.
 */
package com.velretix.contacts.pay;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alipay.sdk.app.PayTask;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.listener.OnItemClickListener;
import com.google.android.material.button.MaterialButton;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.velretix.contacts.MyApplication;
import com.velretix.contacts.R;
import com.velretix.contacts.login.User;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import com.velretix.contacts.base.adapter.EvaluationAdapter;
import com.velretix.contacts.base.adapter.PayAdapter;
import com.velretix.contacts.base.adapter.PaymentAdapter;
import com.velretix.contacts.base.adapter.VipDescAdapter;
import com.velretix.contacts.base.base.BaseActivity;
import com.velretix.contacts.base.bean.BaseResult;
import com.velretix.contacts.base.bean.Evaluation;
import com.velretix.contacts.base.bean.OrderBean;
import com.velretix.contacts.base.bean.PayBean;
import com.velretix.contacts.base.bean.PayResult;
import com.velretix.contacts.base.bean.PaymentBean;
import com.velretix.contacts.base.bean.VipDescBean;
import com.velretix.contacts.base.utils.CommonUtils;
import com.velretix.contacts.base.utils.NetUtils;
import com.velretix.contacts.base.utils.SpaceItemDecoration;
import com.velretix.contacts.base.utils.StringUtils;
import com.velretix.contacts.base.utils.TimeUtils;

/**
 * 支付类
 */
public class PayActivity extends BaseActivity implements View.OnClickListener {

    private RecyclerView payRecyclerView;
    private RecyclerView paymentRecyclerView;//支付类型
    private RecyclerView vipDescRecyclerView;//vip描述
    private RecyclerView evaluationRecyclerView;//用户评价

    private PayAdapter payAdapter; //套餐
    private PaymentAdapter paymentAdapter; //支付类型适配
    private VipDescAdapter vipDescAdapter; //vip特权适配
    private EvaluationAdapter evaluationAdapter; //用户评价适配

    private TextView agreementView;//协议
    private TextView userNameView; //用户昵称
    private TextView dateView; //用户时间
    private CheckBox vipCheckBox; //用户是否是vip
    private LinearLayout serviceLayout; // 联系客服
    private MaterialButton payButton; //立即开通

    /**
     * The same list instance is handed to PayAdapter, so clearing and refilling it in onResponse
     * changes what the package grid shows once the adapter is notified.
     */
    private List<PayBean> payList = new ArrayList<>();

    /**
     * days, subjectId, price and title are written together only by selectPayItem and read by
     * createOrder and the payment requests.
     */
    private int days;//天数
    private int subjectId; // id
    /**
     * Stays null until a package has been selected; createOrder checks this null to refuse
     * ordering before the package list has loaded.
     */
    private BigDecimal price; //金额
    private String title; //标题
    private int isVip = 0; //缺省是不开通vip
    /**
     * Holds the clicked row index of the payment list, so 0, 1 and 2 must keep matching the order
     * of entries in setupPaymentMethods and the cases in submitPayment; 0 matches the entry that
     * starts checked.
     */
    private int payType = 0; //支付方式
    /**
     * Set from the reply to request 1, then used by sendWxPayRequest, queryOrderStatus and
     * navigateToPaymentSuccess, so those need an order to have been created first.
     */
    private String orderId; //订单id
    private String expirationDate; // 会员过期时间

    /**
     * Created in initWxApi during onCreate; onResponse case 2 and sendWxPayRequest call it without
     * a null check.
     */
    private IWXAPI wxApi;


    // 加载vip套餐
    private void loadVipPackage() {
        // No parameters are sent; only the token identifies the user, and the reply is handled
        // under id 0 in onResponse.
        Map<String, String> params = new HashMap<>();
        String token = MyApplication.getInstance().getToken();
        httpClient.post(params, "https://www.company.example:8085/api/universal/getVipPackage", token, 0);
    }

    /**
     * 用户评价
     */
    private void setupEvaluations() {
        // The reviews are fixed in code, with an avatar drawable, a name and a text for each;
        // nothing is fetched for them.
        List<Evaluation> evaluationList = new ArrayList<>();
        evaluationList.add(new Evaluation(R.drawable.avatar1, "赵小姐", "节省了我无数的时间成本，大大提高了添加客户微信的效率!"));
        evaluationList.add(new Evaluation(R.drawable.avatar2, "销售顾问-小李", "短短两分钟就能导入几万个联系人，真的帮了我大忙！真心为这个功能点赞！"));
        evaluationList.add(new Evaluation(R.drawable.avatar3, "云淡风轻", "操作简单，还支持自动分组，简直是为我们销售人员量身定制的"));
        evaluationRecyclerView = findViewById(R.id.recyclerViewEvaluations);
        evaluationRecyclerView.setNestedScrollingEnabled(false); // 关闭嵌套滚动
        evaluationRecyclerView.setLayoutManager(new LinearLayoutManager(this)); // 垂直布局
        evaluationRecyclerView.setNestedScrollingEnabled(true); // 确保 RecyclerView 可以参与滚动
        evaluationAdapter = new EvaluationAdapter(this, R.layout.item_evaluation, evaluationList);
        evaluationRecyclerView.setAdapter(evaluationAdapter);
    }

    /**
     * 设置支付方式
     */
    private void setupPaymentMethods() {
        // The order of these entries defines payType: row 0 is WeChat app pay, row 1 Alipay, row 2
        // WeChat QR pay; the first starts checked to match payType's default of 0.
        final List<PaymentBean> payments = new ArrayList<>();
        payments.add(new PaymentBean("微信支付", R.drawable.icon_pay_wechat, true));
        payments.add(new PaymentBean("支付宝支付", R.drawable.icon_pay_ali, false));
        payments.add(new PaymentBean("微信扫码支付", R.drawable.icon_pay_qr, false));
        paymentRecyclerView = findViewById(R.id.recyclerViewPayment);
        paymentRecyclerView.setNestedScrollingEnabled(false);
        paymentAdapter = new PaymentAdapter(this, R.layout.item_payment, payments);
        paymentRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        paymentRecyclerView.setAdapter(paymentAdapter);
        paymentAdapter.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(@NonNull BaseQuickAdapter<?, ?> adapter, @NonNull View view, int position) {
                // Storing the raw position is what later routes submitPayment, so reordering the
                // list above changes which payment path runs.
                payType = position;
                // Clears every other row so exactly one method appears checked, then redraws the
                // whole list.
                for (int i = 0; i < payments.size(); i++) {
                    PaymentBean bean = payments.get(i);
                    if (i == position) {
                        bean.setCheck(true);
                    } else {
                        bean.setCheck(false);
                    }
                }
                paymentAdapter.notifyDataSetChanged();
            }
        });
    }


    // 设置vip描述
    private void setupVipDesc() {
        // Nine fixed perk entries; with the three-column grid below they lay out as three full
        // rows.
        List<VipDescBean> vipDescBeanList = new ArrayList<>();
        vipDescBeanList.add(new VipDescBean("批量导入", R.drawable.vip_dr));
        vipDescBeanList.add(new VipDescBean("批量导出", R.drawable.vip_file));
        vipDescBeanList.add(new VipDescBean("批量删除", R.drawable.vip_delete));
        vipDescBeanList.add(new VipDescBean("支持昵称前缀", R.drawable.vip_tag));
        vipDescBeanList.add(new VipDescBean("支持多个电话", R.drawable.vip_txl));
        vipDescBeanList.add(new VipDescBean("支持设置群组", R.drawable.vip_group));
        vipDescBeanList.add(new VipDescBean("支持微信导入", R.drawable.vip_link));
        vipDescBeanList.add(new VipDescBean("通讯录备份", R.drawable.vip_bf));
        vipDescBeanList.add(new VipDescBean("品质保证", R.drawable.vip_zuan));
        // 使用 GridLayoutManager 来设置一行显示3个项
        vipDescRecyclerView = findViewById(R.id.recyclerViewVipDesc);
        vipDescRecyclerView.setNestedScrollingEnabled(false);
        // GridLayoutManager 构造函数接受一个表示列数的参数
        vipDescRecyclerView.setLayoutManager(new GridLayoutManager(this, 3)); // 3列
        vipDescRecyclerView.setNestedScrollingEnabled(true); // 确保 RecyclerView 可以参与滚动
        vipDescRecyclerView.addItemDecoration(new SpaceItemDecoration(10)); // 设置间距
        vipDescAdapter = new VipDescAdapter(this, R.layout.item_vip_desc, vipDescBeanList);
        vipDescRecyclerView.setAdapter(vipDescAdapter);
    }

    //设置套餐
    private void setupPayList() {
        payRecyclerView = findViewById(R.id.recyclerView);
        payRecyclerView.setNestedScrollingEnabled(false);
        // The adapter starts with the empty payList; rows appear only after the package reply
        // fills it and selectPayItem notifies the adapter.
        payAdapter = new PayAdapter(this, R.layout.item_pay, payList);
        payRecyclerView.setLayoutManager(new GridLayoutManager(this, 2));
        payRecyclerView.addItemDecoration(new SpaceItemDecoration(10)); // 10 像素间距
        payRecyclerView.setAdapter(payAdapter);
        payAdapter.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(@NonNull BaseQuickAdapter<?, ?> adapter, @NonNull View view, int position) {
                // Selection state, price and the expiry text are all updated in selectPayItem, so
                // clicks here and the default selection after loading share one path.
                selectPayItem(position);
            }
        });
    }

    private void initWxApi() {
        // The API object is created and registered with the same app id before any PayReq can be
        // sent through it.
        wxApi = WXAPIFactory.createWXAPI(this, "YOUR_WX_APP_ID");
        wxApi.registerApp("YOUR_WX_APP_ID");
    }

    /***
     * 开通vip
     */
    private void submitPayment(String orderId) {
        // Chooses the payment request from payType; both WeChat cases share requestWeixinPay and
        // differ only in trade type, and a value outside 0 to 2 sends nothing.
        switch (payType) {
            case 0: //微信app支付
                requestWeixinPay(orderId, "APP");
                break;
            case 1: //支付宝支付
                requestOrderPay(orderId);
                break;
            case 2: //微信扫描支付
                requestWeixinPay(orderId, "NATIVE");
                break;
        }
    }

    //查询订单 是否支付成功
    private void queryOrderStatus() {
        // Asks the server for the stored state of the current orderId; the reply is handled under
        // id 4, which opens the success screen when the order is no longer unpaid.
        Map<String, String> params = new HashMap<>(3);
        params.put("orderId", orderId);
        String token = MyApplication.getInstance().getToken();
        httpClient.post(params, "https://www.company.example:8085/api/order/selectOrderByOrderId", token, 4);
    }

    /**
     * 微信支付
     */
    private void sendWxPayRequest(Map<String, String> data) {
        // Copies the signed fields returned by the server into a WeChat PayReq field by field; the
        // keys must match those in the server's data map, and a missing key leaves that field
        // null.
        PayReq req = new PayReq();
        req.appId = data.get("appid");
        req.partnerId = data.get("partnerid");
        req.prepayId = data.get("prepayid");
        req.packageValue = data.get("package");
        req.nonceStr = data.get("noncestr");
        req.timeStamp = String.valueOf(data.get("timestamp"));
        req.sign = data.get("sign");
        // The current order id travels with the request as extData.
        req.extData = orderId;
        wxApi.sendReq(req);
    }

    /**
     * 选中
     *
     * @param position
     */
    private void selectPayItem(int position) {
        // Marks only the chosen package and copies its price, title, days and id into the fields
        // that createOrder sends.
        for (int i = 0; i < payList.size(); i++) {
            if (i == position) {
                payList.get(i).setCheck(true);
                price = payList.get(i).getPriceDecimal(); // 选定价格
                title = payList.get(i).getTitle(); //标题
                days = payList.get(i).getDays(); //天数
                subjectId = payList.get(i).getId(); // id
            } else {
                payList.get(i).setCheck(false);
            }
        }
        payAdapter.notifyDataSetChanged();
        // The new expiry is counted from the current expiry if that is still in the future,
        // otherwise from today; e.g. with 30 days, an expiry ten days ahead becomes forty days
        // ahead, while a past or empty expiry becomes thirty days from now.
        String dingDate = "";
        if (!StringUtils.isEmpty(expirationDate)) { // 过期时间不为空
            String nowstr = TimeUtils.formatDate(TimeUtils.getNowDate());
            // This is a plain string comparison, so it orders the dates correctly only when
            // expirationDate has the same layout as the text TimeUtils.formatDate produces.
            if (nowstr.compareTo(expirationDate) < 0) { //没过期
                dingDate = TimeUtils.addDays(expirationDate, days);
            } else {
                dingDate = TimeUtils.addDaysFromNow(days);
            }
        } else {
            dingDate = TimeUtils.addDaysFromNow(days);
        }
        dateView.setText("购买后会员至：" + dingDate);
    }

    /**
     * 创建二维码dialog
     *
     * @param codeUrl
     */
    private void showQrCodeDialog(String codeUrl) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // The view is inflated without a parent because the dialog builder attaches it itself.
        @SuppressLint("InflateParams") View view = LayoutInflater.from(this).inflate(R.layout.dialog_qr_pay, null, false);
        AlertDialog alertDialog = builder.setView(view)
                .setNegativeButton("关闭", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // Closing the dialog does not assume success: it asks the server for the
                        // order state, and onResponse case 4 decides whether to leave the screen.
                        queryOrderStatus();
                    }
                })
                .setPositiveButton("支付完成", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // This button goes straight to the success screen without querying the
                        // order state.
                        navigateToPaymentSuccess();
                    }
                })
                .create();
        ImageView imageView = view.findViewById(R.id.iv_code);
        // Draws an 800 by 800 code with error-correction level H and a margin of 1, black modules
        // on white.
        Bitmap bitmap = PayActivity.createQrBitmap(codeUrl, 800, 800
                , "UTF-8", "H", "1"
                , Color.BLACK, Color.WHITE);
        imageView.setImageBitmap(bitmap);
        alertDialog.show();
    }

    private void navigateToPaymentSuccess() {
        // finish removes this screen so going back from the success page does not return to the
        // purchase form.
        Intent intent = PaymentSuccessActivity.createIntent(this, orderId);
        startActivity(intent);
        finish();
    }

    /**
     * 发起微信支付
     */
    private void requestWeixinPay(String orderId, String tradeType) {
        Map<String, String> params = new HashMap<>(11);
        params.put("body", getString(R.string.app_name));
        params.put("outTradeNo", orderId);
        // The server takes the amount in fen, so the yuan price is scaled by 100; e.g. 19.9
        // becomes 1990.0 and is sent as "1990".
        BigDecimal priceInFen = price.multiply(new BigDecimal(100));
        // The "0" pattern drops all decimals; DecimalFormat rounds half-even by default, so 12.5
        // fen would be sent as "12".
        DecimalFormat df = new DecimalFormat("0");
        String totalFee = df.format(priceInFen);
        params.put("totalFee", totalFee);
        // The device's IP address from NetUtils goes along with the order as spbillCreateIp.
        params.put("spbillCreateIp", NetUtils.getIpAddress(this));
        params.put("tradeType", tradeType);
        String token = MyApplication.getInstance().getToken();
        // The reply, handled under id 2, either carries fields for an app payment or a codeUrl for
        // a QR payment.
        httpClient.post(params, "https://www.company.example:8085/api/order/weixinPay", token, 2);
    }

    /**
     * 请求订单充值
     */
    private void requestOrderPay(String orderId) {
        Map<String, String> params = new HashMap<>(11);
        // The price goes out as BigDecimal text, so a scale of two keeps trailing zeros, e.g.
        // "19.90".
        params.put("payPrice", price + "");
        params.put("orderId", orderId);
        String token = MyApplication.getInstance().getToken();
        httpClient.post(params, "https://www.company.example:8085/api/orderPay", token, 3);
    }

    /**
     * 创建订单
     */
    private void createOrder() {
        // price is set only by selectPayItem, so a tap before the package list has loaded and
        // selected an item does nothing, and no loading dialog is shown.
        if (price == null) {
            return; //还没有选定套餐
        }
        // The loading dialog stays up across the order and payment requests; onAfter hides it
        // after each reply.
        showLoading("请稍候...");
        Map<String, String> params = new HashMap<>(10);
        params.put("subjectId", subjectId + "");
        params.put("payPrice", price + "");
        params.put("days", days + "");
        params.put("title", title);
        String token = MyApplication.getInstance().getToken();
        // A successful reply, handled under id 1, stores the order id and goes on to
        // submitPayment.
        httpClient.post(params, "https://www.company.example:8085/api/order/saveOrder", token, 1);
    }

    //生成二维码
    public static Bitmap createQrBitmap(String content, int width, int height,
                                        String character_set, String error_correction, String margin, final int color_black, final int color_white) {
        // Returns null for empty content, negative sizes or an encoding failure, so callers get no
        // bitmap in those cases.
        if (TextUtils.isEmpty(content))
            return null;
        if (width < 0 || height < 0)
            return null; //宽和高都不能为负
        // Only non-empty hint values are added; an empty string leaves that setting at ZXing's
        // default.
        try {
            /** 1.设置二维码相关配置 */
            Hashtable<EncodeHintType, String> hints = new Hashtable<>();
            // 字符转码格式设置
            if (!TextUtils.isEmpty(character_set))
                hints.put(EncodeHintType.CHARACTER_SET, character_set);
            // 容错级别设置
            if (!TextUtils.isEmpty(error_correction))
                hints.put(EncodeHintType.ERROR_CORRECTION, error_correction);
            // 空白边距设置
            if (!TextUtils.isEmpty(margin))
                hints.put(EncodeHintType.MARGIN, margin);
            /** 2.将配置参数传入到QRCodeWriter的encode方法生成BitMatrix(位矩阵)对象 */
            BitMatrix bitMatrix = new QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, width,
                    height, hints);
            /** 3.创建像素数组,并根据BitMatrix(位矩阵)对象为数组元素赋颜色值 */
            int[] pixels = new int[width * height];
            // Pixels are stored row by row, so module (x, y) lands at index y * width + x; an 800
            // by 800 code fills 640000 entries.
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    if (bitMatrix.get(x, y))
                        pixels[y * width + x] = color_black; //黑块
                    else
                        pixels[y * width + x] = color_white; //白块
                }
            }
            /** 4.创建Bitmap对象,根据像素数组设置Bitmap每个像素点的颜色值,并返回Bitmap对象 */
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            // The stride equals width because each row in the array is exactly width pixels long.
            bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
            return bitmap;
        } catch (WriterException e) {
            e.printStackTrace();
        }
        // Reached only after a WriterException, whose stack trace is printed before returning
        // null.
        return null;
    }

    private void startAliPay(String orderInfo) {
        // payV2 blocks until the Alipay flow ends, so it runs on a new thread and hands its result
        // map to payHandler instead of touching views directly.
        Runnable payRunnable = new Runnable() {
            @Override
            public void run() {
                PayTask alipay = new PayTask(PayActivity.this);
                Map<String, String> result = alipay.payV2(orderInfo, true);
                Message msg = new Message();
                msg.what = SDK_PAY_FLAG;
                msg.obj = result;
                // The map is wrapped in a Message tagged with SDK_PAY_FLAG so handleMessage knows
                // how to cast msg.obj.
                payHandler.sendMessage(msg);
            }
        };
        Thread payThread = new Thread(payRunnable);
        payThread.start();
    }

    /**
     * Tags messages carrying an Alipay result; handleMessage ignores any other what value.
     */
    private static final int SDK_PAY_FLAG = 1;

    /**
     * Built by the no-argument Handler constructor while the activity is created, it is bound to
     * that thread's looper, so handleMessage can open screens and show toasts.
     */
    @SuppressLint("HandlerLeak")
    private Handler payHandler = new Handler() {
        @SuppressWarnings("unused")
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case SDK_PAY_FLAG: {
                    @SuppressWarnings("unchecked")
                    PayResult payResult = new PayResult((Map<String, String>) msg.obj);
                    /**
                     * 对于支付结果，请商户依赖服务端的异步通知结果。同步通知结果，仅作为支付结束的通知。
                     */
                    String resultInfo = payResult.getResult();// 同步返回需要验证的信息
                    // Only the status string is used to choose the outcome; resultInfo is read but
                    // not checked here.
                    String resultStatus = payResult.getResultStatus();
                    // 判断resultStatus 为9000则代表支付成功
                    if (TextUtils.equals(resultStatus, "9000")) {
                        // 该笔订单是否真实支付成功，需要依赖服务端的异步通知。
                        navigateToPaymentSuccess();
                    } else {
                        // 该笔订单真实的支付结果，需要依赖服务端的异步通知。
                        showToast("支付失败 " + payResult);
                    }
                    // Any status other than "9000", including a user cancel, shows the whole
                    // result in a toast and leaves the user on this screen.
                    break;
                }
            }
        }
    };

    @Override
    public void onAfter(String s, int id) {
        // Runs after every request, which is what hides the loading dialog shown by createOrder
        // once each reply arrives.
        super.onAfter(s, id);
        hideLoading(); //隐藏加载框
    }

    /**
     * @param s
     * @param id 0查询套餐信息
     *           1新增订单
     *           2微信支付
     *           3订单充值支付
     *           4查询订单
     */
    @Override
    public void onResponse(String s, int id) {
        super.onResponse(s, id);
        // The reply is parsed into BaseResult once for every id, but only ids 0 and 4 use its code
        // and data; ids 1 to 3 read the "status" and "data" fields again with org.json.
        BaseResult ret = JSON.parseObject(s, BaseResult.class);
        switch (id) {
            case 0: //查询套餐
                List<PayBean> payBeans;
                // On a non-zero code the package list is left unchanged.
                if (ret.getCode() == 0) {
                    // data is cast straight to a fastjson JSONArray, so the package reply must
                    // carry an array here.
                    JSONArray o = (JSONArray) ret.getData();
                    payBeans = JSON.parseArray(o.toJSONString(), PayBean.class);
                    // 设置数据
                    payList.clear();
                    payList.addAll(payBeans);
                    // An empty list selects nothing, leaving price as it was and dateView without
                    // the expiry line.
                    if (payList.size() > 0) {
                        selectPayItem(0); // 默认选中第一个套餐
                    }
                }
                break;
            case 1://返回信息
                try {
                    JSONObject jo = new JSONObject(s);
                    // A false status ends the flow silently, with no order id stored and no
                    // payment started.
                    boolean status = jo.getBoolean("status");
                    if (status) {
                        showToast("订单生成成功");
                        // The stored id is reused by every later step, including the QR dialog's
                        // status query and the success screen.
                        orderId = jo.getString("data");
                        submitPayment(orderId);//提交支付
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            case 2://微信支付
                try {
                    hideLoading(); //隐藏加载框
                    JSONObject jo = new JSONObject(s);
                    boolean status = jo.getBoolean("status");
                    if (status) { //支付下单成功
                        // The data field is itself JSON text; it is parsed into a map whose values
                        // are read as strings by sendWxPayRequest.
                        Map<String, String> data = (Map<String, String>) JSON.parse(jo.getString("data"));
                        int supportApi = wxApi.getWXAppSupportAPI();
                        // The installed WeChat app's reported API level must reach this threshold;
                        // the check applies to both trade types, so even the QR path shows only a
                        // toast below it.
                        if (supportApi >= 0x22000001) {
                            String codeUrl = data.get("codeUrl");
                            // The same reply shape serves both trade types: a non-empty codeUrl
                            // means a QR payment, otherwise the app payment fields are used.
                            if (StringUtils.isEmpty(codeUrl)) { // 无二维码链接，调起微信APP支付
                                sendWxPayRequest(data);
                            } else {
                                showQrCodeDialog(codeUrl);
                            }
                        } else {
                            Toast.makeText(this, "当前微信版本不支持支付", Toast.LENGTH_SHORT).show();
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            case 3://支付宝支付
                try {
                    // data is the order string passed unchanged to the Alipay SDK.
                    JSONObject jo = new JSONObject(s);
                    boolean status = jo.getBoolean("status");
                    if (status) { //支付下单成功
                        String data = jo.getString("data");
                        startAliPay(data);
                    }
                    // Placed after the success branch, so the loading dialog is hidden whether or
                    // not the order was accepted, unless parsing throws first.
                    hideLoading(); //隐藏加载框
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            case 4: //查询当前订单 id 是否支付成功
                if (ret.getCode() == 0) {
                    // data is turned back into JSON text via toString and parsed again as an
                    // OrderBean.
                    OrderBean order = JSON.parseObject(ret.getData().toString(), OrderBean.class);
                    if (order != null) {
                        // Status 0 counts as unpaid; any other value is treated as paid and opens
                        // the success screen.
                        if (order.getStatus() == 0) {
                            showToast("未支付");
                        } else {
                            showToast("支付成功！");
                            navigateToPaymentSuccess();
                        }
                    } else {
                        showToast("未查询到此账单的相关信息");
                    }
                }
                break;
        }
    }

    @Override
    public void initViews() {
        agreementView = findViewById(R.id.tv_xy);
        agreementView.setOnClickListener(this);
        userNameView = findViewById(R.id.tv_username);
        vipCheckBox = findViewById(R.id.cb_vip);
        dateView = findViewById(R.id.tv_date);
        serviceLayout = findViewById(R.id.ll_service);
        serviceLayout.setOnClickListener(this);
        // The user object is used without a null check, so a logged-in user must be present before
        // this screen opens.
        User user = MyApplication.getInstance().getUser();
        String nickName = user.getNickName(); //昵称
        // isVip only drives the checkbox; expirationDate is kept for selectPayItem to compute the
        // new expiry.
        isVip = user.getIsVip();//是否是vip
        expirationDate = user.getExpirationDate();
        userNameView.setText(nickName);
        // Only the value 1 checks the box; any other value leaves it unchecked.
        if (isVip == 1) {
            vipCheckBox.setChecked(true);
        } else {
            vipCheckBox.setChecked(false);
        }
        payButton = findViewById(R.id.mb);
        payButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Dispatches the three click targets registered in initViews; the buy button starts the
        // order flow and the other two open web pages.
        switch (v.getId()) {
            case R.id.tv_xy: //用户协议
                CommonUtils.openWebPage(PayActivity.this, "会员服务协议", "https://www.company.example/app/contacts/vip.html");
                break;
            case R.id.mb://开通会员
                createOrder();
                break;
            case R.id.ll_service: // 联系客服
                CommonUtils.openWebPage(PayActivity.this, "联系客服", "https://www.company.example/app/service/service.html");
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The order below matters: the layout must be set before views are looked up, and wxApi,
        // dateView, expirationDate and payAdapter must all exist before the package reply arrives
        // and calls selectPayItem.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pay);
        initTitleBar("购买会员", true);
        initWxApi(); //微信sdk
        initViews();
        setupPayList();
        setupPaymentMethods();
        setupVipDesc();
        setupEvaluations();
        // Started last so the reply can fill the already-built package grid and select its first
        // entry.
        loadVipPackage(); // 加载vip packeage
    }
}
