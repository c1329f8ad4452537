/*
 * Lets the user browse external storage and pick one file, returning its path as the "path" extra
 * with RESULT_OK. The "type" extra chooses the starting folder and which files are listed. A
 * missing type, or one not starting with "~", closes the screen at once. onResume does all the
 * listing: both a folder tap and refresh change currPath and then call onResume again to redraw.
 */
package mobi.evvato;

import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import mobi.evvato.adapters.FileListAdapter;
import mobi.evvato.tool.Tool;

public class AcFmanager extends BaseActivity {
    private FileListAdapter adapter;
    private List<File> files = new ArrayList<File>();
    private TextView tvPath;
    private String currPath;
    private String type;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ac_fmanager);
        type = getIntent().getStringExtra("type");

        // The types handled below are "~audio", "~video", "~image" and "~file"; any other value
        // starting with "~" passes this check but matches none of them.
        if (type == null || !type.startsWith("~")) {
            Toast.makeText(this, "invalid file type", Toast.LENGTH_LONG).show();
            finish();
        } else {
            tvPath = (TextView) findViewById(R.id.tv_file_manager_title);
            ListView fileList = (ListView) findViewById(R.id.file_manager);
            adapter = new FileListAdapter(this);
            fileList.setAdapter(adapter);
            fileList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> arg0, View view, int position, long id) {
                    File file = files.get(position);
                    if (file.isDirectory()) {
                        currPath = file.getPath();
                        // The list is redrawn by calling onResume directly with the new currPath.
                        onResume();
                    } else {
                        Intent intent = new Intent();
                        intent.putExtra("path", file.getPath());
                        setResult(RESULT_OK, intent);
                        finish();
                    }
                }
            });
            // The on-screen back control only goes up one level; unlike the system back key, it
            // never closes the screen.
            findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    refresh();
                }
            });
        }
    }

    /**
     * Moves currPath up one level by cutting it at its last "/", re-lists, and returns true when
     * no level is left so the caller may leave. Example: "/storage/emulated/0" becomes
     * "/storage/emulated" and returns false. "/storage" becomes "" and returns true without
     * re-listing, and "/" returns true unchanged.
     */
    private boolean refresh() {
        boolean backPressed = true;
        if (!(currPath.trim().equalsIgnoreCase("/") || currPath.equals(""))) {
            currPath = currPath.substring(0, currPath.lastIndexOf("/"));
            if (!currPath.equals("")) {
                backPressed = false;
                onResume();
            }
        }
        return backPressed;
    }

    @Override
    public void onBackPressed() {
        if (refresh()) {
            super.onBackPressed();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (!Tool.isMediaMounted()) {
            Toast.makeText(this, getString(R.string.there_is_no_sdcard), Toast.LENGTH_LONG).show();
            finish();
        } else {
            if (currPath == null) {
                // The music, video and picture types start from relative public folder names,
                // which are resolved against external storage below; the file type starts at the
                // absolute storage root.
                if ("~audio".equalsIgnoreCase(type)) {
                    currPath = android.os.Environment.DIRECTORY_MUSIC;
                } else if ("~video".equalsIgnoreCase(type)) {
                    currPath = android.os.Environment.DIRECTORY_MOVIES;
                } else if ("~image".equalsIgnoreCase(type)) {
                    currPath = android.os.Environment.DIRECTORY_PICTURES;
                } else if ("~file".equalsIgnoreCase(type)) {
                    currPath = android.os.Environment.getExternalStorageDirectory().getPath();
                }
            }
            // For an already absolute currPath, this gives a path under the storage root; if that
            // path does not exist, currPath is kept as it is.
            File directory = android.os.Environment.getExternalStoragePublicDirectory(currPath);

            // A resolved path containing "sdcard0/storage" is not taken.
            if (directory.exists() && !directory.getPath().contains("sdcard0/storage")) {
                currPath = directory.getPath();
            }

            // Example: type "~audio" gives "Music". If its public folder exists, currPath becomes
            // that absolute path; otherwise "Music" is not absolute and the listing falls back to
            // "/".
            if (currPath == null || !currPath.startsWith("/")) {
                currPath = "/";
            }
            files = new ArrayList<File>();
            File[] folder = new File(currPath).listFiles();
            // listFiles returns null for an unreadable folder, which leaves the list empty.
            if (folder != null) {
                for (File f : folder) {
                    // Hidden names are skipped and folders always pass. Each media type keeps only
                    // its extensions, matched on the end of the lower-cased name, so "SONG.MP3"
                    // passes for audio, while "~file" keeps every file.
                    if (!f.getName().startsWith(".")) {
                        String filename = f.getName().toLowerCase();
                        if (!"~image".equalsIgnoreCase(type) || f.isDirectory() || filename.endsWith("png") || filename.endsWith("jpg") || filename.endsWith("jpeg") || filename.endsWith("gif")) {
                            if (!"~audio".equalsIgnoreCase(type) || f.isDirectory() || (filename.endsWith("mp3"))) {
                                if (!"~video".equalsIgnoreCase(type) || f.isDirectory() || (filename.endsWith("mp4"))) {
                                    files.add(f);
                                }
                            }
                        }
                    }
                }
            }
            tvPath.setText(currPath);
            adapter.setFiles(files);
        }
    }
}
