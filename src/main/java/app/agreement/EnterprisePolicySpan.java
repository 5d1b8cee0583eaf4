/*
 * A clickable link over the enterprise policy phrase. On a tap it runs the inherited empty
 * onClick, then calls onEnterprisePolicyClick on the fragment's current listener, skipping the
 * call when the listener is null.
 */
package app.agreement;

import android.content.Context;
import android.view.View;

public class EnterprisePolicySpan extends AgreementFragment.AgreementLinkSpan {

    public final AgreementFragment fragment;

    public EnterprisePolicySpan(AgreementFragment fragment, Context context, int defaultTextColor, boolean underlined) {
        // 当前内部类对象所属的外部类对象的引用去调用外部类的非静态方法或访问非静态字段
        fragment.super(context, defaultTextColor, underlined);

        this.fragment = fragment;
    }

    @Override
    public void onClick(View widget) {
        super.onClick(widget);

        if (fragment.getListener(fragment) != null) {
            fragment.getListener(fragment).onEnterprisePolicyClick();
        }
    }
}
