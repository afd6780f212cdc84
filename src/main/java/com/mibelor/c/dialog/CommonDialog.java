/*
 * A DialogFragment whose content is filled from a DialogParams object set up by the nested
 * builder. build() hands the builder's params to a new fragment; onCreateView inflates the
 * container, binds the views, applies params through updateViews and wires the two buttons, and
 * onStart then sizes the window. Button clicks only pass the fragment to the caller's listeners,
 * so any dismissal is up to them. A dismiss listener from params runs after the framework's own
 * dismiss handling.
 */
package com.mibelor.c.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.mibelor.ui.R;
import com.galtenor.kxqp.path.DisplayUtils;

public class CommonDialog extends DialogFragment {

    /**
     * Null until setParams is called; with null, updateViews leaves the inflated layout as it is
     * and the buttons do nothing.
     */
    private DialogParams params;
    TextView tvTitle;//标题
    TextView tvMessage;//中间消息
    TextView tvButtonLeft;//取消
    TextView tvButtonRight;//确定
    /**
     * Holds the view actually placed in contentLayout: the caller's view, or one inflated from
     * customLayoutId.
     */
    View customView;//自定义视图
    FrameLayout contentLayout;
    View borderView;
    private Context context;
    private DialogInterface.OnDismissListener onDismissListener;

    @Override
    public void onSaveInstanceState(Bundle bundle) {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The context is kept here because onStart() needs it to compute the window width.
        context = getContext();
        Window window = getDialog().getWindow();
        ViewGroup contentView = window.findViewById(android.R.id.content);
        // The content view is passed only to supply layout params; with attachToRoot false the
        // framework adds the returned view itself.
        View dialogView = inflater.inflate(R.layout.customize_dialog_container,contentView,false);
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // This match-parent width is replaced in onStart by one with side margins.
        window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        // bindViews must run first because updateViews and the click listeners use the TextViews
        // it looks up.
        bindViews(dialogView);
        bindClickListeners();
        return dialogView;
    }

    @Override
    public void onStart() {
        super.onStart();
        WindowManager.LayoutParams attributes = getDialog().getWindow().getAttributes();
        // Width is the screen width in pixels less the value DisplayUtils.dpToPx returns for 72.0,
        // while height follows the content.
        int width = context.getResources().getDisplayMetrics().widthPixels;
        attributes.width = width - DisplayUtils.dpToPx(context, 72.0F);
        attributes.height = WindowManager.LayoutParams.WRAP_CONTENT;
        getDialog().getWindow().setAttributes(attributes);
    }

    @Override
    public void show(FragmentManager manager, String tag) {
        // Adds the fragment through its own transaction in place of DialogFragment.show; commit()
        // is asynchronous, so the dialog appears once the transaction runs.
        FragmentTransaction ft = manager.beginTransaction();
        ft.add(this, tag);
        ft.commit();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // The listener is copied from params in updateViews; before that it stays null and nothing
        // extra is called.
        if(onDismissListener!=null){
            onDismissListener.onDismiss(dialog);
        }
    }

    private void bindViews(View dialogView) {
        tvTitle = dialogView.findViewById(R.id.tv_title);
        tvMessage = dialogView.findViewById(R.id.tv_message);
        tvButtonLeft = dialogView.findViewById(R.id.tv_button_left);
        tvButtonRight = dialogView.findViewById(R.id.tv_button_right);
        contentLayout = dialogView.findViewById(R.id.fl_content);
        borderView = dialogView.findViewById(R.id.v_border);
        updateViews();
    }


    private void updateViews() {
        if(params==null){
            return;
        }
        Dialog dialog = getDialog();
        if (dialog != null) {
            dialog.setCanceledOnTouchOutside(params.canceledOnTouchOutside);
            // A non-cancelable dialog consumes the back key, so it never closes that way; touch
            // outside still follows canceledOnTouchOutside set above.
            if (!params.cancelable) {
                dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                    @Override
                    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                        if (keyCode == KeyEvent.KEYCODE_BACK) {
                            return true;
                        }
                        return false;
                    }
                });
            } else {
                dialog.setCancelable(params.cancelable);
            }
        }
        onDismissListener = params.onDismissListener;
        customView = params.customViewParam;
        //标题
        if (params.title != null) {
            // The title is parsed as HTML, so tags in it are rendered; a null title keeps the
            // layout's own text.
            tvTitle.setText(Html.fromHtml(params.title));
        }
        tvButtonRight.setText(params.rightButtonText);
        //取消按钮
        if (TextUtils.isEmpty(params.leftButtonText)) {
            tvButtonLeft.setVisibility(View.GONE);
        } else {
            tvButtonLeft.setText(params.leftButtonText);
        }
        //消息
        if(TextUtils.isEmpty(params.message)){
            tvMessage.setVisibility(View.GONE);
        }else{
            tvMessage.setText(params.message);
            // Zero means no gravity was chosen, so the layout's gravity is kept.
            if(params.messageGravity!=0){
                tvMessage.setGravity(params.messageGravity);
            }
        }
        //HTML 消息
        if(!TextUtils.isEmpty(params.htmlMessage)){
            tvMessage.setVisibility(View.VISIBLE);
            tvMessage.setText(Html.fromHtml(params.htmlMessage));
        }
        if(params.hideBorder){
            // INVISIBLE keeps the border's space in the layout while hiding it.
            borderView.setVisibility(View.INVISIBLE);
        }
        // A view given through params wins over customLayoutId; with neither, the content area
        // stays empty.
        if(customView==null){
            if(params.customLayoutId==0){
                return;
            }
            // With a null root the layout's own root layout params are dropped, and addView then
            // gives it the FrameLayout's defaults.
            View view = LayoutInflater.from(getContext()).inflate(params.customLayoutId, null, false);
            if(view!=null){
                customView = view;
            }
        }

        if(customView==null){
            return;
        }
        // A view passed in stays in the layout of an earlier show until it is taken out here.
        if(customView.getParent()!=null){
            ((ViewGroup) customView.getParent()).removeView(customView);
        }
        contentLayout.addView(customView);
    }

    private void bindClickListeners() {
        tvButtonLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // params is checked because a click can arrive when none were set; the listener
                // receives this fragment so it can dismiss it.
                if(params!=null && params.leftButtonListener!=null){
                    params.leftButtonListener.onClick(CommonDialog.this);

                }
            }
        });

        tvButtonRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(params!=null && params.rightButtonListener!=null){
                    params.rightButtonListener.onClick(CommonDialog.this);
                }
            }
        });
    }


    /**
     * Called only from build(); the dialog keeps a reference to the builder's params object, not a
     * copy.
     */
    private void setParams(DialogParams params) {
        this.params = params;
    }


    public static class DialogBuilder{
        /**
         * One params object per builder: each build() call hands this same object to its dialog,
         * so later setter calls also change dialogs already built.
         */
        private DialogParams params  = new DialogParams();

        /**
         * 设置标题
         * @param title 标题
         * @return
         */
        public DialogBuilder setTitle(String title){
            params.title = title;
            return this;
        }
        /**
         * 设置消息
         * @param message 消息
         * @return
         */
        public DialogBuilder setMessage(String message){
            params.message = message;
            return this;
        }

        /**
         * 左边按钮文字内容
         * @param leftButtonText
         * @return
         */
        public DialogBuilder setLeftButtonText(String leftButtonText){
            params.leftButtonText = leftButtonText;
            return this;
        }

        /**
         * 左边按钮事件
         * @param listener
         * @return
         */

        public DialogBuilder setLeftButtonListener(ButtonClickListener listener){
            params.leftButtonListener = listener;
            return this;
        }

        /**
         * 右边按钮文字
         * @param rightButtonText
         * @return
         */
        public DialogBuilder setRightButtonText(String rightButtonText){
            params.rightButtonText = rightButtonText;
            return this;
        }

        /**
         * 右边按钮事件
         * @param listener
         * @return
         */
        public DialogBuilder setRightButtonListener(ButtonClickListener listener){
            params.rightButtonListener = listener;
            return this;
        }


        /**
         * A view passed here is detached from any earlier parent before being added, so the same
         * view can be shown again.
         */
        public DialogBuilder setCustomView(View view){
            params.customViewParam = view;
            return this;
        }
        public DialogBuilder setOnDismissListener(DialogInterface.OnDismissListener onDismissListener){
            params.onDismissListener = onDismissListener;
            return this;
        }
        public CommonDialog build(){
            CommonDialog commonDialog = new CommonDialog();
            commonDialog.setParams(params);
            return commonDialog;
        }


    }

    /**
     * Defaults leave the dialog cancelable by back key and outside touch with the border shown;
     * gravity 0 and layout id 0 mean not set.
     */
    static class DialogParams{
        int messageGravity;
        String title;//标题
        String message;//中间消息
        String htmlMessage;
        String leftButtonText;//取消
        String rightButtonText;//确定
        View customViewParam;
        int customLayoutId;
        ButtonClickListener leftButtonListener;
        ButtonClickListener rightButtonListener;
        public DialogInterface.OnDismissListener onDismissListener;
        boolean cancelable = true;
        boolean canceledOnTouchOutside = true;
        boolean hideBorder = false;
    }

    /**
     * 按钮点击接口
     */
    public interface ButtonClickListener{
         /**
          * Receives the dialog fragment so the handler can dismiss it.
          */
         void onClick(DialogFragment dialog);
    }
}
