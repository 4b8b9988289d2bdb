/*
 * Shows DiseaseModel items as rows with a name, an info icon and a checkbox image, coloring
 * checked rows and keeping the list sorted with MFPComparator. A checkbox tap flips the item's
 * checked flag unless PlaySingleton reports playback, re-sorts, and tells the FreqListener. An
 * info tap passes the item's description to the same listener. The list is held by reference, so
 * sorting and clearing change the caller's list too, and getData returns that same list.
 */
package com.zenmenex.mfp.adapters;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zenmenex.mfp.R;
import com.zenmenex.mfp.data.AppDataManager;
import com.zenmenex.mfp.model.DiseaseModel;
import com.zenmenex.mfp.singletones.PlaySingleton;
import com.zenmenex.mfp.utility.MFPComparator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ProgramRVAdapter extends RecyclerView.Adapter<ProgramRVAdapter.ViewHolder> {

    private Context context;

    private FreqListener delegate;

    private List<DiseaseModel> data;

    /**
     * The list is stored as given; only setData and checkbox taps sort it.
     */
    public ProgramRVAdapter(FreqListener _delegate, Context _context, ArrayList<DiseaseModel> _data){
        delegate = _delegate;
        context = _context;
        data = _data;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Create a new View
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_freq, parent, false);

        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {

        final DiseaseModel item = data.get(position);
        holder.txtName.setText(item.disease);

        // Both branches set image and color because rows are reused for other items.
        if( item.checked ){
            holder.cbFreq.setImageResource(R.drawable.cb_on);
            holder.txtName.setTextColor( ContextCompat.getColor(context, R.color.main) );
        }else {
            holder.cbFreq.setImageResource(R.drawable.cb_off);
            holder.txtName.setTextColor( ContextCompat.getColor(context, R.color.grey) );
        }

        // The info icon appears only for a non-empty description; INVISIBLE keeps its space in the
        // row.
        if( !data.get(holder.getAdapterPosition()).description.equals("") ){
            holder.imgInfo.setVisibility(View.VISIBLE);
        }else {
            holder.imgInfo.setVisibility(View.INVISIBLE);
        }

        holder.imgInfo.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The row's own item: its position is unknown between a sort and the next
                // layout, which binds each row again.
                delegate.onInfoClick( item.description );
            }
        });

        // While AppDataManager.isDataEnabled is false the checkbox is hidden, so no row can be
        // selected.
        if( AppDataManager.isDataEnabled ) {
            holder.cbFreq.setVisibility(View.VISIBLE);
        }else {
            holder.cbFreq.setVisibility(View.INVISIBLE);
        }
        holder.cbFreq.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // During playback, taps change nothing and the listener is not called.
                if( !PlaySingleton.getInstance().isPlaing ) {
                    item.checked = !item.checked;
                    notifyItemChanged(holder.getAdapterPosition());
                    // The full rebind after sorting moves the row to its new place; the listener
                    // runs afterwards, so it sees the sorted list.
                    sortArray();
                    delegate.onChangeSelected();
                }
            }
        } );

    }

    private void sortArray(){
        Collections.sort(data, new MFPComparator());
        notifyDataSetChanged();
    }

    static class ViewHolder extends RecyclerView.ViewHolder{

        TextView txtName;
        AppCompatImageView imgInfo;
        AppCompatImageView cbFreq;

        ViewHolder(View view){
            super(view);
            txtName = view.findViewById(R.id.txtName);
            imgInfo = view.findViewById(R.id.imgInfo);
            cbFreq = view.findViewById(R.id.cbFreq);
        }
    }

    public interface FreqListener {
        void onInfoClick(String description);
        void onChangeSelected();
    }

    public List<DiseaseModel> getData(){
        return data;
    }

    public void setData(List<DiseaseModel> _data){

        // Sorts the passed list in place before adopting it.
        Collections.sort(_data, new MFPComparator());
        data = _data;
        this.notifyDataSetChanged();
    }

    /**
     * Unchecks every item without re-sorting or calling the listener.
     */
    public void clearSelected(){
        for (DiseaseModel item : data){
            item.checked = false;
        }
        this.notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {

        return data.size();
    }
}
