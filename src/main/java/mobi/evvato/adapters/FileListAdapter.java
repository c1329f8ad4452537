package mobi.evvato.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import mobi.evvato.R;

/** The rows of AcFmanager: one per file, in the order of the list it is given; folders end with "/". */
public class FileListAdapter extends BaseAdapter {
    private final LayoutInflater inflater;
    private List<File> files = new ArrayList<File>();

    public FileListAdapter(Context context) {
        inflater = LayoutInflater.from(context);
    }

    public void setFiles(List<File> files) {
        this.files = files;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return files.size();
    }

    @Override
    public File getItem(int position) {
        return files.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null)
            convertView = inflater.inflate(R.layout.row_file, parent, false);
        File file = files.get(position);
        ((TextView) convertView.findViewById(R.id.tvFileName)).setText(file.isDirectory() ? file.getName() + "/" : file.getName());
        return convertView;
    }
}
