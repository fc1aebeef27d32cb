/*
 * Binds each PermissionDetailBean to a row showing its icon, name, detail and a status text. Rows
 * share a single click listener, which tells them apart by the bean set as the row's tag. A single
 * interactionEnabled flag dims and disables every row at once. Both setNewData and a change of
 * that flag rebind every row.
 */
package com.selvero.xyxpos.dms.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.selvero.xyxpos.dms.R;
import com.selvero.xyxpos.dms.bean.OpenStatus;
import com.selvero.xyxpos.dms.bean.PermissionDetailBean;
import com.selvero.xyxpos.dms.databinding.ItemPermissionDetailBinding;

import java.util.List;

/**
 * The permission rows. Each row's root (cl_premission) carries its PermissionDetailBean as tag
 * and passes taps to the given listener; rows take taps only while interaction is enabled.
 */
public class PermissionCheckAdapter extends RecyclerView.Adapter<PermissionCheckAdapter.ViewHolder> {

    /**
     * The list is held, not copied, so changes made to it elsewhere show only after setNewData or
     * another notify.
     */
    private List<PermissionDetailBean> data;
    private final View.OnClickListener listener;
    /**
     * Rows start enabled.
     */
    private boolean interactionEnabled = true;

    public PermissionCheckAdapter(List<PermissionDetailBean> data, View.OnClickListener listener) {
        this.data = data;
        this.listener = listener;
    }

    /** The list may be the one the adapter already holds, so it is taken as it is. */
    public void setNewData(List<PermissionDetailBean> data) {
        this.data = data;
        notifyDataSetChanged();
    }

    public void setPermissionInteractionEnabled(boolean enabled) {
        if (interactionEnabled != enabled) {
            interactionEnabled = enabled;
            // Rebinds only when the flag actually changes, since one flag governs every row.
            notifyDataSetChanged();
        }
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(ItemPermissionDetailBinding.inflate(
                LayoutInflater.from(parent.getContext()), parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        PermissionDetailBean bean = data.get(position);
        ItemPermissionDetailBinding binding = holder.binding;
        binding.ivPermissionIcon.setImageResource(bean.getPermissionIcon());
        binding.tvPermissionTitle.setText(bean.getPermissionName());
        binding.tvPermissionDetail.setText(bean.getPermissionDetail());
        OpenStatus status = bean.getOpenStatus();
        // Any status other than OPEN_ALWAYS or CLOSE_ALWAYS, null included, shows the
        // ask-before-use text.
        binding.tvOpenStatus.setText(status == OpenStatus.OPEN_ALWAYS ? R.string.dms_enabled
                : status == OpenStatus.CLOSE_ALWAYS ? R.string.dms_disabled : R.string.dms_ask_before_use);
        // Only OPEN_ALWAYS gets color_4EB49B; every other status is color_858585.
        binding.tvOpenStatus.setTextColor(binding.getRoot().getContext().getColor(
                status == OpenStatus.OPEN_ALWAYS ? R.color.color_4EB49B : R.color.color_858585));
        // The tag is how the shared listener learns which bean was tapped.
        binding.clPremission.setTag(bean);
        binding.clPremission.setOnClickListener(listener);
        // A disabled view performs no click, so the listener does not fire while interaction is
        // off.
        binding.clPremission.setEnabled(interactionEnabled);
        binding.clPremission.setAlpha(interactionEnabled ? 1f : 0.5f);
        // INVISIBLE rather than GONE keeps the arrow's space, so row layout does not shift when
        // interaction toggles.
        binding.ivNext.setVisibility(interactionEnabled ? View.VISIBLE : View.INVISIBLE);
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final ItemPermissionDetailBinding binding;

        ViewHolder(ItemPermissionDetailBinding binding) {
            super(binding.getRoot());
            this.binding = binding;
        }
    }
}
