package com.prireto.sc3.activities;

import android.view.View;
import android.widget.ListView;
import android.widget.RelativeLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.cellcrypt.voicecypherultra.R;

/**
 * <p/>
 * This class is ViewBinding class for com.prireto.sc3.activities.PbxListActivity
 * <p/>
 * It will :
 * - Grab references to view controls
 */
public class PbxListActivity_ViewBinding implements Unbinder
{
    public PbxListActivity_ViewBinding(PbxListActivity target, View source)
    {
        // Throws if the layout lacks this view or it has another type, so both ids must exist in
        // the activity's layout.
        target.mListView = Utils.findRequiredViewAsType(source, R.id.list_view_expandable, "field 'mListView'", ListView.class);
        target.mViewEmpty = Utils.findRequiredViewAsType(source, R.id.relative_layout_pbx_list_empty, "field 'mViewEmpty'", RelativeLayout.class);


    }

    /**
     * Nothing is released here; the activity keeps its view references.
     */
    @Override
    public void unbind()
    {
    }
}
