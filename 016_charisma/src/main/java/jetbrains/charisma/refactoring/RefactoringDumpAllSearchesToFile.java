/*
 * Writes every SavedQuery to a UTF-8 tab-separated file, one line per query giving its entity id,
 * name and query text. It runs whenever the system property
 * jetbrains.youtrack.refactoring.dumpAllSearchesToFile is true, regardless of test mode or the
 * applied record, and never records itself. IO failures are logged and not rethrown.
 */
package jetbrains.charisma.refactoring;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.youtrack.core.persistent.IssueFolderImpl;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RefactoringDumpAllSearchesToFile extends Refactoring {

    protected static Log log = LogFactory.getLog(RefactoringDumpAllSearchesToFile.class);

    public boolean shouldApply(final Entity applicationMetaData) {
        // Boolean.getBoolean is true only when the property equals "true", ignoring case; an unset
        // property gives false.
        return Boolean.getBoolean("jetbrains.youtrack.refactoring.dumpAllSearchesToFile");
    }

    public void apply(final Entity applicationMetaData) {
        try {
            // FileOutputStream truncates an existing sq.tsv; if the teamsysdata directory does not
            // exist it throws FileNotFoundException, which the catch below logs.
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(System.getProperty("user.home") + File.separator + "teamsysdata" + File.separator + "sq.tsv"), "UTF-8"));
            try {
                for (Entity sq : Sequence.fromIterable(QueryOperations.queryGetAll("SavedQuery"))) {
                    writer.append(sq.toIdString());
                    writer.append('\t');
                    // A missing name is written as IssueFolderImpl.getNullName(); a missing query
                    // reaches Writer.append as null, which writes the text "null".
                    writer.append((CharSequence) PrimitiveAssociationSemantics.get(sq, "name", java.lang.String.class, IssueFolderImpl.getNullName()));
                    writer.append('\t');
                    writer.append((CharSequence) PrimitiveAssociationSemantics.get(sq, "query", java.lang.String.class, null));
                    writer.append('\n');
                }
            } finally {
                // Closing in finally flushes the buffer and releases the file even if iteration
                // fails partway; an IOException from close is also caught and logged below.
                writer.close();

            }
        } catch (IOException ioe) {
            if (log.isErrorEnabled()) {
                log.error("Can't dump searches", ioe);
            }
        }
    }
}
