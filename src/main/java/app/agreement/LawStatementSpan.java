/*
 * A clickable link over the law statement phrase. On a tap it calls onLawStatementClick on the
 * fragment's current listener and does nothing when no listener is set; its look comes from
 * AgreementLinkSpan.
 */
package app.agreement;

import android.content.Context;
import android.view.View;

public class LawStatementSpan extends AgreementFragment.AgreementLinkSpan {
    public final AgreementFragment fragment;

    public LawStatementSpan(AgreementFragment fragment, Context context, int defaultTextColor, boolean underlined) {
        // 当前内部类对象所属的外部类对象的引用去调用外部类的非静态方法或访问非静态字段
        fragment.super(context, defaultTextColor, underlined);

        this.fragment = fragment;
    }

    @Override
    public void onClick(View widget) {
        if (fragment.getListener(fragment) != null) {
            fragment.getListener(fragment).onLawStatementClick();
        }
    }
}
