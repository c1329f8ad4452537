/*
 * Holds a single xNode that can be assigned only once. A second assignment throws, even with the
 * same instance.
 */
package ua.renlalix.decoder.configs;

import ua.renlalix.decoder.xNode;

@SuppressWarnings("all")
public class SecureReaderConfig implements ReaderConfig {

    private xNode mXNode;

    public void setXNode(xNode xNode) {
        // Only a non-null stored value blocks the call, so setting null first leaves the slot open
        // for a later call.
        if (mXNode != null) {
            throw new IllegalStateException("xNode already set in SecureReaderConfig");
        }
        this.mXNode = xNode;
    }

    public xNode getXNode() {
        return mXNode;
    }
}
