package mobi.evvato;

import android.os.Bundle;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

/**
 * Shows the licence agreement (R.raw.eula); back closes it.
 */
public class AcEULA extends BaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ac_eula);
        TextView tvEula = (TextView) findViewById(R.id.tvEula);
        try {
            InputStream inputStream = getResources().openRawResource(R.raw.eula);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = inputStream.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            inputStream.close();
            tvEula.setText(out.toString("UTF-8"));
        } catch (Exception ex) {
            App.track(ex);
        }
    }
}
