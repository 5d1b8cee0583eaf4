/*
 * Shows a modal dialog that asks the user to accept or reject privacy terms, with four tappable
 * link phrases inside one text block. A caller passes an AgreementListener to setListener, which
 * keeps it inside a serializable wrapper. onSaveInstanceState writes that wrapper to the Bundle
 * and onCreateView reads it back, so a recreated fragment gets its listener again. onCreateView
 * inflates the layout and wires the two buttons, then onViewCreated builds the link text, whose
 * span subclasses in this package call the listener through getListener. onDestroyView clears the
 * view fields, so they can only be used between view creation and destruction.
 */
package app.agreement;

import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.aliyun.wuying.enterprise.R;
import com.aliyun.wuying.enterprise.utils.AgreementInterfaceWrapper;

import androidx.fragment.app.DialogFragment;

public class AgreementFragment extends DialogFragment {

    /**
     * Set only by setListener or by state restore. Every callback checks it for null, so button
     * and link taps do nothing until a listener exists.
     */
    public AgreementListener listener = null;

    public TextView titleText;

    public TextView agreementText;
    public Button rejectButton;
    public Button confirmButton;

    /**
     * A non-static inner class, so each instance belongs to one fragment; the subclasses in this
     * package build it with fragment.super(...). Its onClick is empty, so each subclass supplies
     * the action.
     */
    public class AgreementLinkSpan extends ClickableSpan {

        public final Context context;
        // 链接默认颜色
        public final int textColor;
        // 是否显示下划线
        public final boolean underlined;

        public AgreementLinkSpan(Context context, int defaultTextColor, boolean underlined) {
            this.context = context;
            this.textColor = defaultTextColor; // 直接传入颜色值，不需要getColor
            this.underlined = underlined;
        }

        @Override
        public void onClick(View widget) {

        }

        /**
         * Replaces the default link look: the given colour and underline flag are used instead of
         * what ClickableSpan would otherwise draw.
         */
        @Override
        public void updateDrawState(TextPaint ds) {
            ds.setColor(textColor);  // color
            ds.setUnderlineText(underlined); // underline
        }
    }


    /**
     * The link spans read the listener through this at click time rather than when they are built,
     * so a listener restored after recreation is the one they reach.
     */
    public static  AgreementListener getListener(AgreementFragment fragment) {
        return fragment.listener;
    }

    public interface AgreementListener {
        void onAccept();
        void onReject();
        void onPersonalPolicyClick(); // 个人版隐私政策
        void onEnterprisePolicyClick(); // 企业版隐私政策
        void onEnglishPolicyClick(); // 英文隐私政策
        void onLawStatementClick(); // 法律声明
    }

    /**
     * Gives keyboard or remote focus a visible cue: light gray while focused, white otherwise;
     * updateRejectFocus does the same for the reject button.
     */
    private void updateConfirmFocus(View v, boolean hasFocus) {
        if (hasFocus) {
            confirmButton.setBackgroundColor(Color.LTGRAY);
        } else {
            confirmButton.setBackgroundColor(Color.WHITE);
        }
    }

    private void updateRejectFocus(View v, boolean hasFocus) {
        if (hasFocus) {
            rejectButton.setBackgroundColor(Color.LTGRAY);
        } else {
            rejectButton.setBackgroundColor(Color.WHITE);
        }
    }

    /**
     * The view passed in is the clicked button, and findViewById returns that view itself when its
     * id matches. Disabling it before onAccept stops a second tap from firing onAccept twice.
     * Without a listener, nothing happens and the button stays enabled.
     */
    private void onConfirmClick(View view) {
        if (listener != null) {
            Button confirmButton = view.findViewById(R.id.confirm_button);
            if (confirmButton != null) {
                confirmButton.setEnabled(false);
            }
            listener.onAccept();
        }
    }

    private void onRejectClick(View view) {
        if (listener != null) {
            listener.onReject();
        }
    }

    /**
     * 可序列化的监听器包装，用于保存和恢复实例状态
     */
    public AgreementInterfaceWrapper wrapper;

    /**
     * The live listener is taken from the wrapper, so the object that onSaveInstanceState saves
     * and the one being called come from the same wrapper.
     */
    public void setListener(AgreementListener listener) {
        wrapper = new AgreementInterfaceWrapper(listener);
        this.listener = wrapper.getInterface();
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState
    ) {
        // 设置对话框背景为圆角背景
        getDialog().getWindow().setBackgroundDrawableResource(R.drawable.dialog_rounded_bg);
      // Neither an outside touch nor the back key can dismiss the dialog, so the user must answer
      // with one of the two buttons.
      getDialog().setCanceledOnTouchOutside(false);
      getDialog().setCancelable(false);

        // 恢复实例状态
        if (savedInstanceState != null) {
            // If setListener never ran before the state was saved, the restored wrapper is null
            // and the listener stays null.
            wrapper = (AgreementInterfaceWrapper) savedInstanceState.getSerializable("wrapper");
            this.listener = wrapper != null ? wrapper.getInterface() : null;
        }

        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_agreement, 				container, false);
        agreementText = view.findViewById(R.id.agreement);
        titleText = view.findViewById(R.id.tv_title);

        confirmButton = view.findViewById(R.id.confirm_button);

        // 添加焦点变化监听器（用于UI反馈）
        confirmButton.setOnFocusChangeListener((v, hasFocus) -> updateConfirmFocus(v, hasFocus));
        confirmButton.setFocusable(true);
        // setFocusedByDefault exists only from API 26; older versions rely on the requestFocus
        // call alone.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            confirmButton.setFocusedByDefault(true);
        }
        // Confirm starts with focus, so the first key press acts on accept, and the focus listener
        // above gives it the gray cue.
        confirmButton.requestFocus();
        confirmButton.setOnClickListener(this::onConfirmClick);

        rejectButton = view.findViewById(R.id.reject_button);
        rejectButton.setOnFocusChangeListener((v, hasFocus) -> updateRejectFocus(v, hasFocus));
        rejectButton.setFocusable(true);
        rejectButton.setOnClickListener(this::onRejectClick);

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Drops the view references once the view is gone. onViewCreated and the focus and click
        // handlers use these fields, so they may run only while a view exists.
        agreementText = null;
        titleText = null;
        confirmButton = null;
        rejectButton = null;
    }

    /**
     * The wrapper is null if setListener never ran; a later onCreateView then restores a null
     * listener.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // 将实例状态保存到Bundle
        outState.putSerializable("wrapper", wrapper);

        super.onSaveInstanceState(outState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The added newline leaves a blank line under the title.
        String alertTitle = getString(R.string.privacy_policy_guide) + "\n";
        titleText.setText( alertTitle);
        titleText.setTextSize(14);
        titleText.setTextColor(Color.parseColor("#313131"));

        // The text is built in a fixed order (enterprise link, English link, personal link, law
        // link) with resource strings between them; the spans below locate each link by searching
        // this finished string.
        String updatePrivacyGuide = "";

        updatePrivacyGuide += getString(R.string.privacy_policy_guide_start);
        updatePrivacyGuide += "《无影云电脑（企业版）隐私政策》";
        updatePrivacyGuide += getString(R.string.privacy_policy_guide_inter);
        updatePrivacyGuide += "《Alibaba Cloud Elastic Desktop Service Privacy Notice for End Users》";
        updatePrivacyGuide += getString(R.string.privacy_policy_guide_stop);

        updatePrivacyGuide += getString(R.string.privacy_policy_personal_guide);
        updatePrivacyGuide += "《无影云电脑（个人版）隐私政策》";
        updatePrivacyGuide += getString(R.string.privacy_policy_guide_and);
        updatePrivacyGuide += "《阿里云法律声明和隐私政策》";
        updatePrivacyGuide += getString(R.string.privacy_policy_guide_stop);
        updatePrivacyGuide += "\n";  // 在末尾添加换行符

        // 以上面的updatePrivacyGuide作为字符串内容，创建新的SpannableString
        SpannableString spannableString = new SpannableString(updatePrivacyGuide);

        // 设置可点击的链接
        spannableString.setSpan(new EnterprisePolicySpan(this, this.getActivity(), Color.parseColor("#0075FF"), false), updatePrivacyGuide.indexOf("《无影云电脑（企业版）隐私政策》"), updatePrivacyGuide.indexOf("《无影云电脑（企业版）隐私政策》") + "《无影云电脑（企业版）隐私政策》".length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        // Each span covers the first occurrence of its phrase, from indexOf to indexOf plus
        // length; for example, a phrase of length 16 found at index 20 gets the range 20 to 36,
        // end excluded.
        spannableString.setSpan(new EnglishPolicySpan(this, this.getActivity(), Color.parseColor("#0075FF"), false), updatePrivacyGuide.indexOf("《Alibaba Cloud Elastic Desktop Service Privacy Notice for End Users》"), updatePrivacyGuide.indexOf("《Alibaba Cloud Elastic Desktop Service Privacy Notice for End Users》") + "《Alibaba Cloud Elastic Desktop Service Privacy Notice for End Users》".length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        spannableString.setSpan(new PersonalPolicySpan(this, this.getActivity(),  Color.parseColor("#0075FF"), false), updatePrivacyGuide.indexOf("《无影云电脑（个人版）隐私政策》"), updatePrivacyGuide.indexOf("《无影云电脑（个人版）隐私政策》") + "《无影云电脑（个人版）隐私政策》".length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        spannableString.setSpan(new LawStatementSpan(this, this.getActivity(), Color.parseColor("#0075FF"), false), updatePrivacyGuide.indexOf("《阿里云法律声明和隐私政策》"), updatePrivacyGuide.indexOf("《阿里云法律声明和隐私政策》") + "《阿里云法律声明和隐私政策》".length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);

        agreementText.setText(spannableString);
        // Without LinkMovementMethod, taps on the spans would never reach their onClick.
        agreementText.setMovementMethod(LinkMovementMethod.getInstance());
        agreementText.setTextColor(Color.parseColor("#313131"));
        agreementText.setTextSize(12);
    }
}
