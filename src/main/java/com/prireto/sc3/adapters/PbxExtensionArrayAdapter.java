/*
 * Shows PBX extension records as rows in a list and sends taps on them back to the hosting
 * PbxListActivity. getView fills a recycled or newly inflated row with an initial, the name and
 * the extension number. It then attaches a tap handler that calls the extension and a long-press
 * handler that offers call, edit and delete in a dialog. The static on*Selected helpers and both
 * handlers all lead to the three context methods, which cast the stored activity to
 * PbxListActivity and swallow any exception. The activity given to the constructor must be a
 * PbxListActivity for any action to take effect.
 */
package com.prireto.sc3.adapters;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.cellcrypt.voicecypherultra.R;
import com.prireto.sc3.activities.PbxListActivity;
import com.prireto.sc3.storage.dao.DbPbxExtension;

import java.util.ArrayList;

/**
 * Adapter that allows the pbx extensions to be listed via a listview.
 */
public class PbxExtensionArrayAdapter extends ArrayAdapter<com.prireto.sc3.storage.dao.DbPbxExtension>
{
    /**
     * Used both to inflate rows and as the PbxListActivity that receives the call, edit and delete
     * actions.
     */
    public Activity activity;
    /**
     * The same list object handed to the superclass; getView reads each row's record from it by
     * position.
     */
    public ArrayList<DbPbxExtension> extensions;

    public PbxExtensionArrayAdapter(Activity activity, ArrayList<DbPbxExtension> extensions)
    {
        super(activity, R.layout.list_item_pbx_extension, extensions);
        this.activity = activity;
        this.extensions = extensions;
    }

    /**
     * Static entry points that forward to the instance methods, so callers holding only an adapter
     * reference get the same swallowing of failures.
     */
    public static void onCallSelected(PbxExtensionArrayAdapter adapter, DbPbxExtension extension)
    {
        adapter.callExtension(extension);
    }

    public static void onDeleteSelected(PbxExtensionArrayAdapter adapter, DbPbxExtension extension)
    {
        adapter.deleteExtension(extension);
    }

    public static void onEditSelected(PbxExtensionArrayAdapter adapter, DbPbxExtension extension)
    {
        adapter.editExtension(extension);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        // Looked up by position from the shared list; final so the listeners created below capture
        // this row's record.
        final com.prireto.sc3.storage.dao.DbPbxExtension extension = this.extensions.get(position);

        // A null convertView means there is no recycled row; otherwise the old row is reused, and
        // every text and listener below is overwritten.
        if (convertView == null)
        {
            LayoutInflater inflater = activity.getLayoutInflater();
            convertView = inflater.inflate(R.layout.list_item_pbx_extension, parent, false);
        }

        TextView profileText = convertView.findViewById(R.id.contacts_profile_text);
        TextView displayNameText = convertView.findViewById(R.id.contacts_display_name);
        TextView statusText = convertView.findViewById(R.id.contact_status_text);

        // Shows the first character of the trimmed name in upper case, e.g. ' alice' gives 'A'; a
        // null or blank name, or any exception, shows '#'.
        if (profileText != null)
        {
            profileText.setTypeface(null, Typeface.BOLD);
            try
            {
                if (extension.name == null || extension.name.trim().isEmpty())
                    profileText.setText("#");
                else
                    profileText.setText(String.valueOf(extension.name.trim().charAt(0)).toUpperCase());
            }
            catch (Exception ex)
            {
                profileText.setText("#");
            }
        }

        if (displayNameText != null)
            displayNameText.setText(extension.name);

        // Prefixes the extension number with '#', e.g. 204 becomes '#204'.
        if (statusText != null)
            statusText.setText(String.format("#%s", extension.extension));

        // Listeners are set on every call because a recycled row would otherwise still act on the
        // record it showed before.
        convertView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                callExtension(extension);
            }
        });

        //Long press listener
        convertView.setOnLongClickListener(new View.OnLongClickListener()
        {
            // Returning true marks the long press as handled, so the tap listener does not also
            // fire.
            @Override
            public boolean onLongClick(View view)
            {
                // Show a context menu for certain actions
                String[] options = {PbxExtensionArrayAdapter.this.activity.getString(R.string.pbx_extensions_context_call),
                        PbxExtensionArrayAdapter.this.activity.getString(R.string.pbx_extensions_context_edit),
                        PbxExtensionArrayAdapter.this.activity.getString(R.string.pbx_extensions_context_delete)};

                AlertDialog.Builder builder = new AlertDialog.Builder(PbxExtensionArrayAdapter.this.activity);
                builder.setItems(options, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        //'which' argument contains the index position
                        //of the selected item
                        switch (which)
                        {
                            // The case numbers match the order of the options array built above: 0
                            // call, 1 edit, 2 delete; any other index does nothing.
                            case 0: //Call
                                callExtension(extension);
                                break;

                            case 1: //Edit
                                editExtension(extension);
                                break;

                            case 2: //Delete
                                deleteExtension(extension);
                                break;
                            default:
                                break;
                        }

                    }
                }).setCancelable(true).create().show();

                return true;
            }
        });

        return convertView;
    }

    //region "Context options"
    public final void callExtension(com.prireto.sc3.storage.dao.DbPbxExtension extension)
    {
        // Any failure, including a ClassCastException when the activity is not a PbxListActivity,
        // is caught and dropped, so a tap never crashes the list.
        try
        {
            ((PbxListActivity) PbxExtensionArrayAdapter.this.activity).dialExtension(extension.extension);
        }
        catch(Exception ex)
        {
            //The activity is no longer running or calling failed for some reason.
            //Don't do anything special but do not crash.
        }
    }

    public final void editExtension(com.prireto.sc3.storage.dao.DbPbxExtension extension)
    {
        // Uses the same cast and silent failure as callExtension, but hands the whole record to
        // the activity rather than just its number.
        try
        {
            ((PbxListActivity) PbxExtensionArrayAdapter.this.activity).openEditExtension(extension);
        }
        catch (Exception ex)
        {
            //The activity is no longer running or calling failed for some reason.
            //Don't do anything special but do not crash.
        }
    }

    public final void deleteExtension(com.prireto.sc3.storage.dao.DbPbxExtension extension)
    {
        // The adapter does not change its own list here; any removal is up to the activity.
        try
        {
            ((PbxListActivity) PbxExtensionArrayAdapter.this.activity).deleteExtension(extension);
        }
        catch(Exception ex)
        {
            //The activity is no longer running or calling failed for some reason.
            //Don't do anything special but do not crash.
        }
    }

    //endregion
}
