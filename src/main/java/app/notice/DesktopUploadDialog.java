/*
 * Shows a dialog listing file transfer tasks with per-row progress, completion, waiting and
 * failure states, and routes row and close-button clicks to cancel, retry, detail or
 * background-transfer notices. The constructor snapshots the upload or download task list from
 * FileTransferManager into items. initViews gives that same list to UploadItemAdapter, so changes
 * made by addItems and removeItem show once the adapter is notified. Those changes and every
 * refresh are posted to the RecyclerView so they run on the UI thread. Notices open as
 * NoticeDialog instances on the stored fragmentManager and share touchHandler. dismissNow nulls
 * adapter, recyclerView and items, after which update calls return early.
 */
package app.notice;

import android.annotation.SuppressLint;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.aliyun.wuying.filetransfer.layout.WyMaxHeightRecyclerView;
import com.aliyun.wuying.kmp.kmppudding.intl.Intl;
import com.aliyun.wuying.sdlog.Log;

import app.filetransfer2.FileTransferManager;
import app.filetransfer2.GestureListener;
import app.filetransfer2.LayoutIds;
import app.filetransfer2.NoticeIds;
import app.filetransfer2.UploadTaskHandle;
import app.util.PreferenceStore;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class DesktopUploadDialog extends BaseDialog {
    public WyMaxHeightRecyclerView recyclerView;
    public UploadItemAdapter adapter;
    /**
     * The list the adapter displays; dismissNow sets it to null.
     */
    public List<UploadTaskHandle> items;
    /**
     * 0 loads upload tasks and any other value loads download tasks; 1 also switches the title
     * texts in initViews.
     */
    public int mode;
    /**
     * Kept from showForHost so nested NoticeDialogs can be shown on the same manager.
     */
    public FragmentManager fragmentManager;
    /**
     * Preference key whose stored flag, true by default, decides whether the background-transfer
     * notice is still to be shown.
     */
    public String tipKey = "background_transfer_tip";
    public TextView titleText;
    public TextView subtitleText;

    public DesktopUploadDialog(int mode) {
        super();
        // items is a new list holding the manager's tasks at construction time; the manager's own
        // list is not shared, so new tasks arrive only through addItems.
        this.items = new ArrayList<>();
        if (mode == 0) {
            items.addAll(FileTransferManager.getInstance().getUploadTaskList());
        } else {
            items.addAll(FileTransferManager.getInstance().getDownloadTaskList());
        }
        this.mode = mode;
    }

    /**
     * Handles the close button. With pending uploads, the first close shows the
     * background-transfer notice and clears the preference flag, and the notice's button then
     * dismisses this dialog; later closes dismiss at once. With nothing pending, all tasks are
     * deleted before dismissing.
     */
    private void onTipButtonClicked(View view) {
        boolean hasUploading = FileTransferManager.getInstance().hasPendingUploads();
        if (hasUploading) {
            Log.i("DesktopUploadDialog", "background_transfer_tip: " + PreferenceStore.getInstance().getBoolean(tipKey, true));
            if (PreferenceStore.getInstance().getBoolean(tipKey, true)) {
                // The flag is cleared before the notice appears, so the notice shows at most once
                // even if this dialog is closed some other way.
                PreferenceStore.getInstance().putBoolean(tipKey, false);
                showNoticeDialog(
                    Intl.INSTANCE.getLocalized("file.transfer.in.background.title"),
                    Intl.INSTANCE.getLocalized("file.transfer.in.background.content"),
                    Intl.INSTANCE.getLocalized("got.it"),
                    true,
                    this::dismissNow
                );
            } else {
                dismissNow(); // 弹窗关闭
            }
        } else {
            FileTransferManager.getInstance().deleteAllTasks();
            dismissNow(); // 弹窗关闭
        }
    }

    /**
     * Tells row clicks apart by view id. Either cancel icon asks for confirmation, keeping the
     * layout's primary label and showing the secondary button; confirming runs item.cancel on a
     * new thread, off the UI thread. The detail text picks a failure message from getUploadId:
     * service and diskInsufficient have their own texts, while client and any other value share
     * one. Retry runs item.restart on a new thread.
     */
    private void handleItemAction(View view, UploadTaskHandle item, int position) {
        if (view.getId() == NoticeIds.cancelIcon ||
            view.getId() == NoticeIds.cancelItemIcon) {
            showNoticeDialog(
                Intl.INSTANCE.getLocalized("upload.cancel.title"),
                Intl.INSTANCE.getLocalized("upload.cancel.content"),
                "",
                false,
                () -> new Thread(item::cancel).start()
            );
        } else if (view.getId() == NoticeIds.detailText) {
            String failContent;
            if (item.getUploadId().equals("client")) {
                failContent = Intl.INSTANCE.getLocalized("upload.failed.detail.content2");
            } else if (item.getUploadId().equals("service")) {
                failContent = Intl.INSTANCE.getLocalized("upload.failed.detail.content3");
            } else if (item.getUploadId().equals("diskInsufficient")) {
                failContent = Intl.INSTANCE.getLocalized("file.transfer.error.disk.full");
            } else {
                failContent = Intl.INSTANCE.getLocalized("upload.failed.detail.content2");
            }
            showNoticeDialog(
                Intl.INSTANCE.getLocalized("upload.failed"),
                failContent,
                Intl.INSTANCE.getLocalized("got.it"),
                true,
                null
            );
        } else if (view.getId() == NoticeIds.retryText) {
            new Thread(item::restart).start();
        }
    }

    /**
     * All three refresh helpers rebuild every row with notifyDataSetChanged, and each does nothing
     * once dismissNow has cleared adapter.
     */
    @SuppressLint("NotifyDataSetChanged")
    private void refreshAfterAdd() {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    @SuppressLint("NotifyDataSetChanged")
    private void refreshAfterRemove() {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    @SuppressLint("NotifyDataSetChanged")
    private void refreshAfterStatusChange() {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void initViews() {
        // Uses the maxSideLength that BaseDialog.onViewCreated computed just before calling
        // initViews.
        applyDialogWidth();
        titleText = (TextView) findViewInRoot(NoticeIds.titleText);
        subtitleText = (TextView) findViewInRoot(NoticeIds.contentText);
        recyclerView = (WyMaxHeightRecyclerView) findViewInRoot(NoticeIds.recyclerView);
        recyclerView = (WyMaxHeightRecyclerView) findViewInRoot(NoticeIds.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        // Caps the list height at 450 dp on tablets and 150 dp elsewhere; for example, 150 dp at
        // density 3.0 is 450 px.
        if (isTablet) {
            recyclerView.setMaxHeight(dpToPx(450));
        } else {
            recyclerView.setMaxHeight(dpToPx(150));
        }
        // With no item animator, the full-list refreshes redraw rows without change animations.
        recyclerView.setItemAnimator(null);
        // The adapter holds the same list object as items, which is why addItems and removeItem
        // only need to notify it.
        adapter = new UploadItemAdapter(items);
        recyclerView.setAdapter(adapter);
        setupCloseButton();
        setupItemListener();
        // Mode 1 swaps in the download texts; other modes keep the layout's title and subtitle.
        if (mode == 1) {
            titleText.setText(Intl.INSTANCE.getLocalized("download.file.title"));
            subtitleText.setText(Intl.INSTANCE.getLocalized("download.file.sub.title"));
        }
    }

    /**
     * Looks the close icon up in the dialog's views and wires it to onTipButtonClicked; without a
     * dialog or an icon, the close button gets no handler.
     */
    public void setupCloseButton() {
        if (dialog == null) {
            return;
        }
        if (dialog.findViewById(NoticeIds.cancelIcon) != null) {
            dialog.findViewById(NoticeIds.cancelIcon).setOnClickListener(this::onTipButtonClicked);
        }
    }

    public void setupItemListener() {
        // Routes every row click into handleItemAction.
        UploadItemAdapter.bindItemListener(adapter, this::handleItemAction);
    }

    @SuppressLint("NotifyDataSetChanged")
    public synchronized void addItems(CopyOnWriteArrayList<UploadTaskHandle> items) {
        Log.i("DesktopUploadDialog", "addItems " + (adapter != null));
        if (getActivity() == null
                || adapter == null
                || recyclerView == null
                || this.items == null) {
            return;
        }
        final List<UploadTaskHandle> list = this.items;
        recyclerView.post(() -> {
            list.addAll(items);
            refreshAfterAdd();
        });
    }

    @SuppressLint("NotifyDataSetChanged")
    public synchronized void removeItem(String taskId) {
        Log.i("DesktopUploadDialog", "deleteItem " + taskId);
        if (getActivity() == null
                || adapter == null
                || recyclerView == null
                || items == null) {
            return;
        }
        final List<UploadTaskHandle> list = items;
        recyclerView.post(() -> {
            for (int i = 0; i < list.size(); i += 1) {
                if (list.get(i).getTaskId().equals(taskId)) {
                    list.remove(i);
                    break;
                }
            }
            refreshAfterRemove();
        });
    }

    public int getMode() {
        return mode;
    }

    @SuppressLint("NotifyDataSetChanged")
    public synchronized void refreshItems() {
        if (getActivity() == null
                || adapter == null
                || recyclerView == null
                || this.items == null) {
            return;
        }
        recyclerView.post(this::refreshAfterStatusChange);
    }

    /**
     * Stores fm and touchHandler before showNow builds the views, so events are forwarded from the
     * start and notices can be opened later. With a null fm nothing is shown, and the same
     * instance is still returned.
     */
    public DesktopUploadDialog showForHost(GestureListener gestureHandler, FragmentManager fm) {
        this.fragmentManager = fm;
        if (fragmentManager != null) {
            touchHandler = gestureHandler;
            super.showNow(fragmentManager, "DesktopUploadDialog");
            Log.i("DesktopUploadDialog", "show " + this);
            return this;
        }

        Log.e("DesktopUploadDialog", "show error: invalid fm!!");
        return this;
    }

    /**
     * Shows the NoticeDialog before setting its texts, because showWithHost builds its views
     * synchronously and each setter silently skips a null view. An empty buttonText keeps the
     * layout's primary label, and a null listener leaves the primary button only dismissing the
     * notice.
     */
    public void showNoticeDialog(String title, String content, String buttonText, boolean isHiddenCancel,
                                 NoticeDialog.OnPrimaryClickListener onPrimaryClickListener) {
        NoticeDialog dialog = new NoticeDialog();
        dialog.showWithHost(touchHandler, fragmentManager);
        dialog.setSecondaryHidden(isHiddenCancel);
        dialog.setTitleText(title);
        dialog.setContentText(content);
        if (!buttonText.isEmpty()) {
            dialog.setPrimaryButtonText(buttonText);
        }
        if (onPrimaryClickListener != null) {
            dialog.setPrimaryListener(onPrimaryClickListener);
        }
    }

    /**
     * Sets the card to 45% of the longer screen side, truncated, with the height unchanged; for
     * example, 2400 px gives 1080 px.
     */
    public final void applyDialogWidth() {
        baseSideLength = maxSideLength;
        dialogWidth = (int) (baseSideLength * 0.45);
        setMoveLayoutSize(dialogWidth, 0);
    }

    @Override
    public void dismissNow() {
        // Drops the adapter, view and list before dismissing, so addItems, removeItem and
        // refreshItems return early from then on.
        adapter = null;
        recyclerView = null;
        items = null;
        Log.i("DesktopUploadDialog", "dismissNow " + this);
        super.dismissNow();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Log.i("DesktopUploadDialog", "onConfigurationChanged " + this);
        // Runs after the base has re-registered the drag-limit listener, reapplying the card
        // width.
        applyDialogWidth();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(LayoutIds.uploadDialog, container, false);
    }

    // 自定义 Adapter
    public static class UploadItemAdapter extends RecyclerView.Adapter<UploadItemViewHolder> {
        /**
         * Receives the clicked view, its task and the row position from the click handlers set in
         * onBindViewHolder.
         */
        public interface ItemActionListener {
            void onItemAction(View view, UploadTaskHandle item, int position);
        }

        public List<UploadTaskHandle> items;
        public ItemActionListener itemListener;

        public UploadItemAdapter(List<UploadTaskHandle> items) {
            this.items = items;
        }

        @Override
        public UploadItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(LayoutIds.uploadItem, parent, false);
            return new UploadItemViewHolder(view);
        }

        @SuppressLint("SetTextI18n")
        @Override
        public void onBindViewHolder(UploadItemViewHolder holder, @SuppressLint("RecyclerView") final int position) {
            final UploadTaskHandle item = items.get(position);
            holder.getTitleText().setText(item.getDisplayName());
            holder.getProgressBar().setProgress(item.getProgress());
            if (item.hasUploadId()) {
                holder.getProgressContainer().setVisibility(View.GONE);
                holder.getDoneContainer().setVisibility(View.GONE);
                holder.getWaitContainer().setVisibility(View.VISIBLE);
                holder.getFailContainer().setVisibility(View.VISIBLE);
                holder.getCancelIcon().setVisibility(View.GONE); // 不可点击
                holder.getPercentText().setVisibility(View.GONE);
                holder.getProgressBar().setProgress(0);
            } else {
                holder.getCancelIcon().setVisibility(View.VISIBLE); // 可点击
                holder.getWaitContainer().setVisibility(View.GONE);
                holder.getFailContainer().setVisibility(View.GONE);
                if (item.getProgress() < 100) {
                    holder.getDoneContainer().setVisibility(View.GONE);
                    holder.getProgressContainer().setVisibility(View.VISIBLE);
                    holder.getPercentText().setVisibility(View.VISIBLE);
                    holder.getPercentText().setText(item.getProgress() + "%");
                } else {
                    holder.getProgressContainer().setVisibility(View.GONE);
                    holder.getDoneContainer().setVisibility(View.VISIBLE);
                    holder.getPercentText().setVisibility(View.GONE);
                }
            }
            // Click handlers are rebound on every bind and capture this bind's item and position;
            // all four go through dispatchItemAction, and the receiver tells them apart by view
            // id.
            holder.getCancelIcon().setOnClickListener(v -> {
                dispatchItemAction(v, item, position);
            });
            holder.getCancelItemIcon().setOnClickListener(v -> {
                dispatchItemAction(v, item, position);
            });
            holder.getDetailText().setOnClickListener(v -> {
                dispatchItemAction(v, item, position);
            });
            holder.getRetryText().setOnClickListener(v -> {
                dispatchItemAction(v, item, position);
            });
        }

        @Override
        public int getItemCount() {
            // A null list counts as empty.
            return items == null ? 0 : items.size();
        }

        public final void setItemListener(ItemActionListener listener) {
            this.itemListener = listener;
        }

        /**
         * Ignores the click when no listener is set.
         */
        public final void dispatchItemAction(View view, UploadTaskHandle item, int position) {
            if (itemListener != null) {
                itemListener.onItemAction(view, item, position);
            }
        }

        public static void bindItemListener(final UploadItemAdapter adapter,
                                            ItemActionListener listener) {
            adapter.setItemListener(listener);
        }
    }

    /**
     * Looks each row view up once, when the row is inflated, so binding only reads these fields.
     */
    public static class UploadItemViewHolder extends RecyclerView.ViewHolder {
        public final TextView titleText;
        public final TextView percentText;
        public final TextView detailText;
        public final TextView retryText;
        public final ImageView cancelIcon;
        public final ImageView cancelItemIcon;
        public final ProgressBar progressBar;
        public final LinearLayout progressContainer;
        public final LinearLayout doneContainer;
        public final LinearLayout waitContainer;
        public final LinearLayout failContainer;

        public UploadItemViewHolder(View itemView) {
            super(itemView);
            titleText = itemView.findViewById(NoticeIds.itemTitle);
            percentText = itemView.findViewById(NoticeIds.percentText);
            detailText = itemView.findViewById(NoticeIds.detailText);
            retryText = itemView.findViewById(NoticeIds.retryText);
            cancelIcon = itemView.findViewById(NoticeIds.cancelIcon);
            cancelItemIcon = itemView.findViewById(NoticeIds.cancelItemIcon);
            progressBar = itemView.findViewById(NoticeIds.progressBar);
            progressContainer = itemView.findViewById(NoticeIds.progressContainer);
            doneContainer = itemView.findViewById(NoticeIds.doneContainer);
            waitContainer = itemView.findViewById(NoticeIds.waitContainer);
            failContainer = itemView.findViewById(NoticeIds.failContainer);
        }

        public TextView getTitleText() {
            return titleText;
        }

        public TextView getDetailText() {
            return detailText;
        }

        public TextView getRetryText() {
            return retryText;
        }

        public ProgressBar getProgressBar() {
            return progressBar;
        }

        public LinearLayout getProgressContainer() {
            return progressContainer;
        }

        public LinearLayout getDoneContainer() {
            return doneContainer;
        }

        public LinearLayout getWaitContainer() {
            return waitContainer;
        }

        public LinearLayout getFailContainer() {
            return failContainer;
        }

        public ImageView getCancelIcon() {
            return cancelIcon;
        }

        public TextView getPercentText() {
            return percentText;
        }

        public ImageView getCancelItemIcon() {
            return cancelItemIcon;
        }
    }
}
