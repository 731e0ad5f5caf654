/*
 * Shows a dialog listing a fixed set of camera models with pictures and reports the tapped one,
 * with its model type, to a single registered listener. showCameraModel creates the dialog from
 * this builder, refills the shared list and binds it through the inner adapter, which reads the
 * same list. The click handler maps a row's position to H264 or MJPEG and then closes the dialog.
 * A listener must be set through addCameraModelListener before a row is tapped.
 */
package com.mellalor.P2PHD;

import android.app.AlertDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.tutk.IOTC.NSCamera;

import java.util.ArrayList;
import java.util.List;

public class CameraModelBuilder extends AlertDialog.Builder {

    /**
     * Only one listener is held; each call to addCameraModelListener replaces the previous one.
     */
    private CameraModelListener cameraModelListener;

    /**
     * Shared by the adapter and the click handler, so both see the same order.
     */
    private List<CameraModel> list = new ArrayList<CameraModel>();

    /**
     * Receives the chosen model type together with the display name of the row.
     */
    public interface CameraModelListener {
        void CameraModel(NSCamera.CAMERA_MODEL cameraModel, String cameraModelName);
    }

    public CameraModelBuilder(Context context) {
        super(context);
    }

    public void addCameraModelListener(CameraModelListener action) {
        this.cameraModelListener = action;
    }

    // the first 8 models are H264, the rest MJPEG
    public void showCameraModel(Context context) {
        // The dialog is created rather than shown here, so its title, icon and custom list view
        // can be set before show.
        final AlertDialog dlg = this.create();
        dlg.setTitle(context.getText(R.string.choose_models));
        dlg.setIcon(android.R.drawable.ic_menu_more);
        // Inflated without a parent because the dialog takes ownership through setView.
        View view = dlg.getLayoutInflater().inflate(R.layout.camera_model_list, null);
        dlg.setView(view);

        ListView cameraModelListView = (ListView) view.findViewById(R.id.cameraModelListView);
        Button btnCancel = (Button) view.findViewById(R.id.btnCancel);

        // Order matters. onItemClick chooses the model type by position, so inserting an entry
        // before index 8 changes which models are treated as H264. A second call starts afresh.
        list.clear();
        list.add(new CameraModel("TH671", R.drawable.ap_camera_00));
        list.add(new CameraModel("TH672", R.drawable.ap_camera_00));
        list.add(new CameraModel("IPROBOT3", R.drawable.iprobot3));
        list.add(new CameraModel("IPROBOT3+", R.drawable.iprobot3));
        list.add(new CameraModel("IP391W-HD", R.drawable.ip391w_hd));
        list.add(new CameraModel("TH692", R.drawable.th692));
        list.add(new CameraModel("TH661", R.drawable.th661));
        list.add(new CameraModel("TH661S", R.drawable.th661s));
        list.add(new CameraModel("JPT3815W", R.drawable.jpt3815w));
        list.add(new CameraModel("IP391W", R.drawable.ip391w));

        CameraModelListAdapter adapter = new CameraModelListAdapter(dlg.getLayoutInflater());
        cameraModelListView.setAdapter(adapter);
        cameraModelListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                CameraModel cameraModel = list.get(position);
                // Example: position 7 (TH661S) reports H264, while position 8 (JPT3815W) and
                // position 9 (IP391W) report MJPEG.
                if(position < 8) {
                    cameraModelListener.CameraModel(NSCamera.CAMERA_MODEL.CAMERA_MODEL_H264, cameraModel.cameraModelName);
                } else {
                    cameraModelListener.CameraModel(NSCamera.CAMERA_MODEL.CAMERA_MODEL_MJPEG, cameraModel.cameraModelName);
                }
                // Dismissed after notifying, so the listener runs while the dialog is still open.
                dlg.dismiss();
            }
        });

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dlg.dismiss();
            }
        });
        dlg.show();
    }

    /**
     * One row's data: the display name and the drawable resource for its picture.
     */
    private class CameraModel {
        public String cameraModelName;
        public int imageId;

        public CameraModel(String deviceModelName, int imageId) {
            this.cameraModelName = deviceModelName;
            this.imageId = imageId;
        }
    }

    /**
     * Reads the outer list directly, so the list must be filled before the adapter is attached.
     */
    private class CameraModelListAdapter extends BaseAdapter {

        private LayoutInflater mInflater;

        public CameraModelListAdapter(LayoutInflater inflater) {
            this.mInflater = inflater;
        }

        @Override
        public int getCount() {
            return list.size();
        }

        @Override
        public Object getItem(int position) {
            return list.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Row ids are positions, matching the position-based mapping in onItemClick.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            CameraModel result = (CameraModel) getItem(position);
            ViewHolder holder = null;
            // A new row is inflated only when no recycled view is given; recycled rows reuse the
            // ViewHolder stored in their tag, avoiding repeated findViewById calls.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.camera_model_result, null);
                holder = new ViewHolder();
                holder.cameraModelName = (TextView) convertView
                        .findViewById(R.id.cameraModelName);
                holder.cameraModelImageView = (ImageView) convertView.findViewById(R.id.cameraModelImageView);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            holder.cameraModelName.setText(result.cameraModelName);
            holder.cameraModelImageView.setImageResource(result.imageId);
            return convertView;
        }

        /**
         * Caches a row's two views so a recycled row can be rebound quickly.
         */
        public final class ViewHolder {
            public TextView cameraModelName;
            public ImageView cameraModelImageView;
        }
    }
}
