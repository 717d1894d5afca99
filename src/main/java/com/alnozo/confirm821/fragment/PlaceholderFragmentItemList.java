/*
 * Lists the child items of one item within a work order and opens ItemActivity for the one tapped.
 * onCreateView reads the order id, parent item id and read-only flag from the arguments. It then
 * queries the items through the DBManager tasks adapter and binds the cursor to an
 * ItemListAdapter. A click passes the row's ids, names and the read-only flag to ItemActivity as
 * intent extras. onResume re-queries so the list reflects changes made while another screen was in
 * front.
 */
package com.alnozo.confirm821.fragment;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.alnozo.confirm821.R;
import com.alnozo.confirm821.activity.ItemActivity;
import com.alnozo.confirm821.adapter.ItemListAdapter;
import com.alnozo.confirm821.dao.WOS;
import com.alnozo.confirm821.db.DBManager;

/**
 * A placeholder fragment containing a simple view.
 */
public final class PlaceholderFragmentItemList extends Fragment {
    /**
     * The fragment argument representing the section number for a
     * fragment.
     */
    public static final String ARG_SECTION_NUMBER = "section_number";
    /**
     * These are the same key strings as in the two info fragments, and both of them read their
     * arguments through these constants.
     */
    public static final String ARG_SECTION_WOS_ID = "wos_id";
    public static final String ARG_SECTION_ITEM_ID = "item_id";
    public static final String ARG_SECTION_ITEM_NAME = "item_name";
    public static final String ARG_SECTION_ITEM_ROOT_ID = "item_root_id";
    public static final String ARG_SECTION_READ_ONLY_MODE = "read_only_mode";

    private long _section_number;
    private long _wosId;
    private long _itemId;
    private String _itemName;
    private long _itemRootId;
    private boolean _isReadOnlyMode;
    /**
     * Kept as a field so onResume can reach the adapter; it is null until onCreateView has run.
     */
    private ListView _itemListView;

    public PlaceholderFragmentItemList() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Recupera os argumentos enviados.
        Bundle args = getArguments();
        this._section_number = args.getInt(PlaceholderFragmentInfoWOS.ARG_SECTION_NUMBER);
        this._wosId = args.getLong(PlaceholderFragmentInfoWOS.ARG_SECTION_WOS_ID);
        this._itemId = args.getLong(PlaceholderFragmentInfoWOS.ARG_SECTION_ITEM_ID);
        this._itemName = args.getString(PlaceholderFragmentInfoWOS.ARG_SECTION_ITEM_NAME);
        this._itemRootId = args.getLong(PlaceholderFragmentInfoWOS.ARG_SECTION_ITEM_ROOT_ID);
        // Of the three fragments, only this one reads the read-only flag, and it only forwards the
        // flag to ItemActivity.
        this._isReadOnlyMode = args.getBoolean(PlaceholderFragmentInfoWOS.ARG_SECTION_READ_ONLY_MODE);

        // Recupera o fragment layout.
        View rootView = inflater.inflate(R.layout.fragment_item_list, container, false);

        // recupera o listView.
        _itemListView = (ListView) rootView.findViewById(R.id.itemListView);

        // recupera os itens da tarefa.
        Cursor cursor = DBManager.getInstance().getTasksDbAdapter(getContext()).fetchItens(_wosId, _itemId);

        // cria um listener para exibir a tela do item.
        _itemListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // The adapter's item is cast to a Cursor. A null or empty one ends the click
                // without starting anything.
                Cursor cursor = (Cursor) parent.getItemAtPosition(position);
                if (cursor == null || (cursor != null && cursor.getCount() <= 0)) {
                    return;
                }

                // recupera os dados do cursor.
                cursor.moveToPosition(position);
                // The cursor has just been moved to the clicked position, so these columns come
                // from the tapped row.
                long wosId = cursor.getLong(cursor.getColumnIndex("wos_id"));
                long itemId = cursor.getLong(cursor.getColumnIndex("item_id"));
                long itemRootId = cursor.getLong(cursor.getColumnIndex("root_id"));
                String itemName = cursor.getString(cursor.getColumnIndex("name"));

                // cria a intent de detalhamento do item.
                Intent intent = new Intent(getContext(), ItemActivity.class);
                // These extra keys are what ItemActivity is handed, so renaming one changes what
                // it receives.
                intent.putExtra("com.alnozo.confirm821.WOS_ID", wosId);
                intent.putExtra("com.alnozo.confirm821.READONLYMODE", _isReadOnlyMode);

                // recupera o nome do item.
                String itemRootName = "";
                // A root id of 0 marks a top-level item, whose root name is the order label. For
                // example, order 42 with description "Pump" gives "#42 - Pump", and an empty
                // description gives "#42". Any other root id has its name looked up from the
                // database.
                if (itemRootId == 0) {

                    // recupera o nome do item de uma os.
                    intent.putExtra("com.alnozo.confirm821.ITEM_NAME", itemName);

                    WOS wos = DBManager.getInstance().getTasksDbAdapter(getContext()).getWOSById(wosId);
                    if (!wos.mDescription.isEmpty()) {
                        itemRootName = "#" + wosId + " - " + wos.mDescription;
                    } else {
                        itemRootName = "#" + wosId;
                    }
                    intent.putExtra("com.alnozo.confirm821.ITEM_ROOT_NAME", itemRootName);

                } else {

                    // recupera o nome do item raiz.
                    itemRootName = DBManager.getInstance().getTasksDbAdapter(getContext()).getItemRootNameFromItem(wosId, itemRootId);
                    intent.putExtra("com.alnozo.confirm821.ITEM_NAME", itemName);
                    intent.putExtra("com.alnozo.confirm821.ITEM_ROOT_NAME", itemRootName);
                }
                intent.putExtra("com.alnozo.confirm821.ITEM_ID", itemId);
                intent.putExtra("com.alnozo.confirm821.ITEM_ROOT_ID", itemRootId);

                // exibe a tela do item.
                startActivity(intent);
            }
        });

        // Atribui o adapter a lista de itens.
        _itemListView.setAdapter(new ItemListAdapter(getContext(), cursor, 0));

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // On first display onResume runs right after onCreateView, so the list is queried a second
        // time then. The null check covers a resume before any view exists. changeCursor swaps in
        // the fresh cursor and notifyDataSetChanged redraws the rows.
        if (_itemListView != null) {

            Cursor cursor;

            // recupera os itens da tarefa.
            cursor = DBManager.getInstance().getTasksDbAdapter(getContext()).fetchItens(_wosId, _itemId);
            ((ItemListAdapter) _itemListView.getAdapter()).changeCursor(cursor);
            ((ItemListAdapter) _itemListView.getAdapter()).notifyDataSetChanged();
        }
    }
}
