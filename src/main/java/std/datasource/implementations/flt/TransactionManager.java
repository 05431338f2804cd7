package std.datasource.implementations.flt;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.LoggerFactory;

import std.datasource.abstractions.dao.Path;

/**
 * The journal of the file operations of one transaction: each pushed operation is appended to a
 * journal file in the transaction root before it runs; commit removes the journal. A journal left
 * behind names the operations a crash interrupted.
 */
public class TransactionManager {

	static final String JOURNAL_FILE = ".journal";

	private final File mRoot;
	private final List<Transaction> mTransactions = new ArrayList<>();

	/**
	 * Without a unique root the operations are only kept in memory.
	 */
	public TransactionManager (Path path, List<Path> roots) {
		File root;
		try {
			root = FLTManager.findRoot(path, roots);
		} catch (FLTManager.RootNotUniqueException e) {
			root = null;
		}
		mRoot = root;
	}

	public void pushTransaction (Transaction transaction) {
		mTransactions.add(transaction);
		if (mRoot == null) return;
		try (Writer w = new OutputStreamWriter(new FileOutputStream(new File(mRoot, JOURNAL_FILE), true), StandardCharsets.UTF_8)) {
			w.write(transaction.getFileOperation().getOperationName() + " " + transaction.getPathFrom() + " " + transaction.getDate().getTime() + "\n");
		} catch (IOException e) {
			LoggerFactory.getLogger(TransactionManager.class).warn("cannot journal " + transaction, e);
		}
	}

	public void commit () {
		mTransactions.clear();
		if (mRoot != null) {
			File journal = new File(mRoot, JOURNAL_FILE);
			if (journal.exists() && !journal.delete()) {
				LoggerFactory.getLogger(TransactionManager.class).warn("cannot remove the journal " + journal);
			}
		}
	}
}
