/*
 * A clickable link over the English notice phrase. On a tap it reads the fragment's current
 * listener and calls onEnglishPolicyClick, or does nothing when no listener is set. Colour and
 * underline drawing come from AgreementLinkSpan.
 */
package app.agreement;

import android.content.Context;
import android.view.View;

public class EnglishPolicySpan extends AgreementFragment.AgreementLinkSpan {

    public final AgreementFragment fragment;

    public EnglishPolicySpan(AgreementFragment fragment, Context context, int defaultTextColor, boolean underlined) {
        // 当前内部类对象所属的外部类对象的引用去调用外部类的非静态方法或访问非静态字段
        fragment.super(context, defaultTextColor, underlined);
        this.fragment = fragment;
    }

    @Override
    public void onClick(View widget) {
        super.onClick(widget);

        if (fragment.getListener(fragment) != null) {
            fragment.getListener(fragment).onEnglishPolicyClick();
        }
    }
}
