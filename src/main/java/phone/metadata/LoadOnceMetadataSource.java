/*
 * Loads named metadata files into one shared sink and returns that same sink for every name. Each
 * file is parsed at most once, even under concurrent calls.
 */
package phone.metadata;

import java.io.InputStream;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.google.i18n.phonenumbers.MetadataLoader;
import com.google.i18n.phonenumbers.Phonemetadata.PhoneMetadata;
import com.google.i18n.phonenumbers.metadata.init.MetadataParser;

final class LoadOnceMetadataSource<T extends MetadataSink> implements MetadataSource<T> {
    private final MetadataLoader fileSource;
    private final MetadataParser parser;
    private final T sink;
    private final Map<String, String> loadedFiles;

    LoadOnceMetadataSource(MetadataLoader fileSource, MetadataParser parser, T sink) {
        this.fileSource = fileSource;
        this.parser = parser;
        this.sink = sink;
        this.loadedFiles = new ConcurrentHashMap();
    }

    @Override
    public T getMetadata(String fileName) {
        // Lock-free fast path: once a file is recorded as loaded, callers skip the synchronized
        // load.
        if (!this.loadedFiles.containsKey(fileName)) {
            this.loadFile(fileName);
        }

        return this.sink;
    }

    private synchronized void loadFile(String fileName) {
        // Rechecked under the lock so that two threads which both missed the fast path do not
        // parse the same file twice.
        if (!this.loadedFiles.containsKey(fileName)) {
            Iterator<PhoneMetadata> entries = this.readFile(fileName).iterator();

            while (entries.hasNext()) {
                PhoneMetadata entry = entries.next();
                this.sink.add(entry);
            }

            // A file is marked only after all its entries are added, so a failed read leaves it
            // unmarked and a later call retries it.
            this.loadedFiles.put(fileName, fileName);
        }
    }

    private Collection<PhoneMetadata> readFile(String fileName) {
        try {
            InputStream stream = this.fileSource.loadMetadata(fileName);
            return this.parser.parse(stream);
        } catch (IllegalArgumentException | IllegalStateException e) {
            throw new IllegalStateException("Failed to read file " + fileName, e);
        }
    }
}
