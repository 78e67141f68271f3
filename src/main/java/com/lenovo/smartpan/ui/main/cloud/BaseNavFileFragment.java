package com.lenovo.smartpan.ui.main.cloud;

import com.lenovo.smartpan.widget.FileManagePanel;
import com.lenovo.smartpan.widget.FileSelectPanel;
import com.lenovo.smartpan.widget.SearchPanel;

import java.util.ArrayList;

/**
 * A navigation page that hosts file pages (BaseCloudFragment and the phone-file pages) and owns
 * the bars they share: the select bar at the top (count, select all) and the manage bar at the
 * bottom (actions on the selected files of type T, files of class F).
 */
public abstract class BaseNavFileFragment<T, F> extends BaseNavFragment {

    public abstract void addSearchListener(SearchPanel.OnSearchActionListener listener);

    public abstract void showSelectBar(boolean show);

    public abstract void updateSelectBar(int selectedCount, int totalCount, FileSelectPanel.OnFileSelectListener listener);

    public abstract void showManageBar(boolean show);

    public abstract void updateManageBar(T fileType, ArrayList<F> selectedList, boolean flag,
                                         FileManagePanel.OnFileManageListener listener);
}
