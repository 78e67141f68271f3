/*
 * Turns a multi-selection into a horizontal bar of equal-width icon-and-label buttons. Each update
 * method stores the caller's selection list and rebuilds the buttons from a list of actions. Every
 * button reports that stored list and its action to the listener. For device files the panel can
 * also open a bottom sheet of more actions; mMorePopupView and isMorePopupShowing keep a second
 * sheet from stacking and tell closes made by code from closes made by the user. showPanel and
 * hidePanel slide the bar in from, and out past, its own bottom edge.
 */
package com.lenovo.smartpan.widget;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lenovo.smartpan.R;
import com.lenovo.smartpan.model.oneos.bean.FileManageAction;
import com.lenovo.smartpan.model.oneos.bean.OneOSFile;
import com.lenovo.smartpan.model.oneos.bean.OneOSFileType;
import com.lenovo.smartpan.model.phone.LocalFileType;
import com.lenovo.smartpan.utils.FileUtils;

import java.util.ArrayList;

/**
 * Bottom action bar of the multi-select mode. Each button reports its FileManageAction together
 * with the selection list the panel was last updated with (the caller's own list object) to the
 * OnFileManageListener.
 * <p>
 * The first row depends on the file type (see getOneOSActions). MORE asks the caller to update
 * the panel with more = true, which opens the FileMorePopupView sheet (star, rename, delete, info,
 * and the person/scene actions for smart albums); closing the sheet reports BACK, and a choice in
 * the sheet is reported like a button.
 */
public class FileManagePanel extends LinearLayout {
    /**
     * Slide time in milliseconds, shared by showPanel and hidePanel.
     */
    private static final int ANIM_DURATION = 200;
    /**
     * Used to read android:visibility from the inflation attributes, so the constructor can tell
     * whether the layout set one.
     */
    private static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";

    private OnFileManageListener mListener;
    /**
     * The caller's list is stored as is, not copied. It starts empty so that a tap before any
     * update reports an empty list rather than null.
     */
    private ArrayList<?> mSelectedList = new ArrayList<>();
    /**
     * Non-null only while a sheet opened by showMorePopup is up. dismissMorePopup clears it before
     * closing the sheet, and the dismiss listener reads it to decide whether to report BACK.
     */
    private FileMorePopupView mMorePopupView;
    /**
     * Stops showMorePopup from opening a second sheet when an update with more = true arrives
     * while one is already open.
     */
    private boolean isMorePopupShowing = false;

    public FileManagePanel(Context context) {
        this(context, null);
    }

    public FileManagePanel(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FileManagePanel(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        float density = context.getResources().getDisplayMetrics().density;
        // 56 dp minimum height, for example 56 * 3 + 0.5 = 168.5, so 168 px at density 3.
        setMinimumHeight((int) (56 * density + 0.5f));
        // A white background is applied only when the layout supplied none, so a background set in
        // XML is kept.
        if (getBackground() == null) {
            setBackgroundColor(Color.WHITE);
        }
        // Hidden until showPanel, unless the layout sets a visibility itself.
        if (attrs == null || attrs.getAttributeValue(ANDROID_NS, "visibility") == null) {
            setVisibility(GONE);
        }
    }

    public void setOnOperateListener(OnFileManageListener listener) {
        this.mListener = listener;
    }

    // ------------------------------------------------------------------ items

    /**
     * Device files: the first row for type, or (more) the "more" sheet for the selection.
     */
    public void updatePanelItems(OneOSFileType fileType, boolean more, ArrayList<?> selectedList) {
        // Null becomes a fresh empty list, so the later isEmpty, size and get calls never meet
        // null.
        mSelectedList = selectedList == null ? new ArrayList<>() : selectedList;
        ArrayList<FileManageAction> actions = getOneOSActions(fileType, mSelectedList);
        // false gives COPY its plain copy label and icon rather than the link variant.
        setItems(actions, false);
        if (more) {
            // The sheet opens only after the row has been rebuilt, and it works on the list just
            // stored.
            showMorePopup(fileType);
        }
    }

    /**
     * Same as updatePanelItems; called after the star state of the selection may have changed
     * (the sheet reads the star state of the files each time it opens). checkStar is kept for the
     * callers, which always pass true.
     */
    public void updateStarItems(OneOSFileType fileType, boolean more, boolean checkStar, ArrayList<?> selectedList) {
        updatePanelItems(fileType, more, selectedList);
    }

    /**
     * Phone files: upload and delete.
     */
    public void updatePanelItems(LocalFileType fileType, boolean more, ArrayList<?> selectedList) {
        // Every phone file type gets the same two buttons.
        mSelectedList = selectedList == null ? new ArrayList<>() : selectedList;
        ArrayList<FileManageAction> actions = new ArrayList<>();
        actions.add(FileManageAction.UPLOAD);
        actions.add(FileManageAction.DELETE);
        setItems(actions, false);
    }

    /**
     * Share records: shares with device users offer cancel only (isUserShare); link shares also
     * offer copying the link (COPY).
     */
    public void updateSharePanelItems(boolean isUserShare, ArrayList<?> selectedList) {
        mSelectedList = selectedList == null ? new ArrayList<>() : selectedList;
        ArrayList<FileManageAction> actions = new ArrayList<>();
        if (!isUserShare) {
            actions.add(FileManageAction.COPY);
        }
        actions.add(FileManageAction.CANCEL_SHARE);
        // true for link shares switches COPY to the copy-link label and icon; CANCEL_SHARE looks
        // the same either way.
        setItems(actions, !isUserShare);
    }

    /**
     * First row of actions for device files of fileType.
     */
    private static ArrayList<FileManageAction> getOneOSActions(OneOSFileType fileType, ArrayList<?> selectedList) {
        ArrayList<FileManageAction> actions = new ArrayList<>();
        // Each special type returns early, so none of these rows gets the shared buttons built
        // further down.
        if (fileType == OneOSFileType.RECYCLE) {
            actions.add(FileManageAction.RECOVER);
            actions.add(FileManageAction.DELETE);
            actions.add(FileManageAction.CLEAN_RECYCLE);
            return actions;
        }
        if (fileType == OneOSFileType.SAFEBOX) {
            actions.add(FileManageAction.DOWNLOAD);
            actions.add(FileManageAction.DECRYPT);
            actions.add(FileManageAction.DELETE);
            actions.add(FileManageAction.MORE);
            return actions;
        }
        if (fileType == OneOSFileType.SHARE) {
            actions.add(FileManageAction.DOWNLOAD);
            actions.add(FileManageAction.COPY);
            return actions;
        }
        // The smart albums get no copy or move here; their album-specific actions sit in the sheet
        // behind MORE.
        if (fileType == OneOSFileType.SMARTPER || fileType == OneOSFileType.SMARTSCENE) {
            actions.add(FileManageAction.DOWNLOAD);
            actions.add(FileManageAction.SHARE);
            actions.add(FileManageAction.MORE);
            return actions;
        }
        actions.add(FileManageAction.DOWNLOAD);
        // These types lose SHARE, and every type not matched above keeps it. For example, PUBLIC
        // yields DOWNLOAD, COPY, MOVE, possibly EXTRACT, then MORE.
        boolean isPublicType = fileType == OneOSFileType.PUBLIC || fileType == OneOSFileType.USB
                || fileType == OneOSFileType.ADDRESS || fileType == OneOSFileType.ARIADOWNLOAD
                || fileType == OneOSFileType.OWDOWNLOAD;
        if (!isPublicType) {
            actions.add(FileManageAction.SHARE);
        }
        actions.add(FileManageAction.COPY);
        actions.add(FileManageAction.MOVE);
        // EXTRACT needs exactly one selected item that is an OneOSFile, is not a folder, and has a
        // name FileUtils.isArchiveFile accepts; selecting two archives hides it. The instanceof
        // test keeps the cast from failing for lists holding other element types.
        if (selectedList.size() == 1 && selectedList.get(0) instanceof OneOSFile) {
            OneOSFile file = (OneOSFile) selectedList.get(0);
            if (!file.isDirectory() && FileUtils.isArchiveFile(file.getName())) {
                actions.add(FileManageAction.EXTRACT);
            }
        }
        // MORE is always the last button of these rows.
        actions.add(FileManageAction.MORE);
        return actions;
    }

    private void setItems(ArrayList<FileManageAction> actions, boolean isLinkShare) {
        // Clears the old buttons first, so repeated updates replace the row instead of adding to
        // it.
        removeAllViews();
        for (final FileManageAction action : actions) {
            View item = newItem(action, isLinkShare);
            item.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mListener != null) {
                        // mSelectedList is read at tap time, so the report uses the list from the
                        // most recent update.
                        mListener.onClick(v, mSelectedList, action);
                    }
                }
            });
            // Zero width with weight 1 splits the bar evenly; with four actions, each cell gets a
            // quarter of the width.
            addView(item, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
        }
    }

    private View newItem(FileManageAction action, boolean isLinkShare) {
        Context context = getContext();
        float density = context.getResources().getDisplayMetrics().density;
        LinearLayout item = new LinearLayout(context);
        item.setOrientation(VERTICAL);
        item.setGravity(Gravity.CENTER);
        int padding = (int) (6 * density + 0.5f);
        item.setPadding(0, padding, 0, padding);
        // Makes the whole cell, icon and label together, take the press and run the listener set
        // in setItems.
        item.setClickable(true);

        ImageView icon = new ImageView(context);
        icon.setImageResource(getIconRes(action, isLinkShare));
        int size = (int) (24 * density + 0.5f);
        item.addView(icon, new LayoutParams(size, size));

        TextView label = new TextView(context);
        label.setText(getTextRes(action, isLinkShare));
        label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
        label.setTextColor(Color.parseColor("#333333"));
        label.setGravity(Gravity.CENTER);
        // Keeps a long label from wrapping, which would make one cell taller than the others.
        label.setSingleLine(true);
        LayoutParams labelParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        labelParams.topMargin = (int) (4 * density + 0.5f);
        item.addView(label, labelParams);
        return item;
    }

    /**
     * MORE, and any action without its own case here, falls to the "more" label; getIconRes has
     * the same cases, so a new action needs an entry in both switches.
     */
    private static int getTextRes(FileManageAction action, boolean isLinkShare) {
        switch (action) {
            case DOWNLOAD:
                return R.string.file_manage_download;
            case SHARE:
                return R.string.file_manage_share;
            case COPY:
                return isLinkShare ? R.string.file_manage_copy_link : R.string.file_manage_copy;
            case MOVE:
                return R.string.file_manage_move;
            case DELETE:
                return R.string.file_manage_delete;
            case RECOVER:
                return R.string.file_manage_recover;
            case CLEAN_RECYCLE:
                return R.string.file_manage_clean_recycle;
            case DECRYPT:
                return R.string.file_manage_decrypt;
            case EXTRACT:
                return R.string.file_manage_extract;
            case UPLOAD:
                return R.string.file_manage_upload;
            case CANCEL_SHARE:
                return R.string.file_manage_cancel_share;
            case MORE:
            default:
                return R.string.file_manage_more;
        }
    }

    private static int getIconRes(FileManageAction action, boolean isLinkShare) {
        switch (action) {
            case DOWNLOAD:
                return R.drawable.file_edit_icon_download;
            case SHARE:
                return R.drawable.file_edit_icon_share;
            case COPY:
                return isLinkShare ? R.drawable.file_edit_icon_link : R.drawable.file_edit_icon_copy;
            case MOVE:
                return R.drawable.file_edit_icon_move;
            case DELETE:
                return R.drawable.file_edit_icon_delete;
            case RECOVER:
                return R.drawable.file_edit_icon_recover;
            case CLEAN_RECYCLE:
                return R.drawable.file_edit_icon_clean;
            case DECRYPT:
                return R.drawable.file_edit_icon_decrypt;
            case EXTRACT:
                return R.drawable.file_edit_icon_extract;
            case UPLOAD:
                return R.drawable.file_edit_icon_upload;
            case CANCEL_SHARE:
                return R.drawable.file_edit_icon_cancel_share;
            case MORE:
            default:
                return R.drawable.file_edit_icon_more;
        }
    }

    // ------------------------------------------------------------------ "more" sheet

    @SuppressWarnings("unchecked")
    private void showMorePopup(OneOSFileType fileType) {
        // Opens nothing if a sheet is already up, the selection is empty, or its first item is not
        // an OneOSFile.
        if (isMorePopupShowing || mSelectedList.isEmpty() || !(mSelectedList.get(0) instanceof OneOSFile)) {
            return;
        }
        // The sheet needs a live Activity to show in; without one, or while the activity is
        // finishing, the request is dropped without any report.
        Activity activity = getActivity();
        if (activity == null || activity.isFinishing()) {
            return;
        }
        // The callbacks capture this final reference, so the sheet keeps reporting the list it
        // opened with even after a later update replaces mSelectedList.
        final ArrayList<?> files = mSelectedList;
        mMorePopupView = new FileMorePopupView(activity, fileType, (ArrayList<OneOSFile>) files,
                new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        // Cleared on every close, whether by code or by the user, so the next
                        // update with more = true can open a new sheet.
                        isMorePopupShowing = false;
                        // dismissMorePopup clears mMorePopupView first: closed by code, not by
                        // the user, so no BACK is reported.
                        boolean byUser = mMorePopupView != null;
                        mMorePopupView = null;
                        if (byUser && mListener != null) {
                            mListener.onClick(FileManagePanel.this, files, FileManageAction.BACK);
                        }
                    }
                },
                new FileMorePopupView.OnActionClickListener() {
                    @Override
                    public void onItemClick(View v, FileManageAction action) {
                        // A null action from the sheet is ignored.
                        if (action != null && mListener != null) {
                            mListener.onClick(v, files, action);
                        }
                    }
                });
        // Set before the sheet shows; only the dismiss listener clears it again.
        isMorePopupShowing = true;
        mMorePopupView.showPopupBottom();
    }

    private void dismissMorePopup() {
        // Does nothing when no sheet is open.
        if (mMorePopupView != null) {
            FileMorePopupView popupView = mMorePopupView;
            mMorePopupView = null;
            popupView.dismiss();
        }
    }

    /**
     * Unwraps ContextWrapper layers, such as a themed wrapper around an activity, until it finds
     * an Activity. It returns null when the chain ends at a context that is not a wrapper, for
     * example an application context.
     */
    private Activity getActivity() {
        Context context = getContext();
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }

    // ------------------------------------------------------------------ show / hide

    public void showPanel(boolean isAnim) {
        // When the bar is already visible it returns without replaying the slide.
        if (getVisibility() == VISIBLE) {
            return;
        }
        setVisibility(VISIBLE);
        if (isAnim) {
            // Y moves from 1 (one own height below its place) to 0, so the bar slides up into
            // position.
            TranslateAnimation animation = new TranslateAnimation(
                    Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0,
                    Animation.RELATIVE_TO_SELF, 1, Animation.RELATIVE_TO_SELF, 0);
            animation.setDuration(ANIM_DURATION);
            startAnimation(animation);
        }
    }

    /**
     * Hides the panel (and an open "more" sheet). When the panel was showing and notify is true,
     * the listener's onDismiss is called afterwards.
     */
    public void hidePanel(boolean isAnim, boolean notify) {
        // The sheet is closed even when the bar is already hidden; because code closes it, no BACK
        // is reported.
        dismissMorePopup();
        if (getVisibility() != VISIBLE) {
            return;
        }
        // Stops a slide-in that is still running before the slide-out starts.
        clearAnimation();
        if (isAnim) {
            TranslateAnimation animation = new TranslateAnimation(
                    Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0,
                    Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 1);
            animation.setDuration(ANIM_DURATION);
            startAnimation(animation);
        }
        // Visibility changes, and onDismiss runs, right away without waiting for the slide-out to
        // finish.
        setVisibility(GONE);
        if (notify && mListener != null) {
            mListener.onDismiss();
        }
    }

    public interface OnFileManageListener {
        /**
         * A button was pressed: action on the files of the selection (the list the panel was
         * last updated with; callers cast it to their element type).
         */
        void onClick(View view, ArrayList<?> selectedList, FileManageAction action);

        /**
         * The panel was hidden with notify = true.
         */
        void onDismiss();
    }
}
