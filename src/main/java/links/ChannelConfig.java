/*
 * Plain holder of a host and its header lists; both lists start null, not empty.
 */
package links;

import com.brinotra.tvonline.model.NameValue;

import java.util.List;

/** Headers a host wants: webHeaders for its pages, streamHeaders for its streams. */
public class ChannelConfig {
    public String host;
    public List<NameValue> webHeaders;
    public List<NameValue> streamHeaders;
}
