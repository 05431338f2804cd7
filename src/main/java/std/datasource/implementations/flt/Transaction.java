/*
 * Holds one file operation as a value: its kind, one or two paths and the time the object was
 * built. The public factories cover single-path operations and go through the one-path
 * constructor, which refuses MOVE; the two-path constructor is reached only through clone. Both
 * constructors funnel into initTransaction, so every instance gets a non-null date, and equals and
 * hashCode include that date. A static block indexes every FileOperation by its byte id.
 */
package std.datasource.implementations.flt;

import java.io.File;
import java.nio.charset.Charset;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import std.datasource.implementations.flt.exception.TransactionNotSupported;

public class Transaction {
    /**
     * Filled once in the static block with one entry per FileOperation, keyed by getId(); the ids
     * are distinct, so no constant overwrites another.
     */
    private static final Map<Byte, FileOperation> bytesToTypeMap;
    private FileOperation fileOperation;
    private Date date;
    private File pathFrom;
    private File pathTo;
    /**
     * The factories do not declare this exception and still compile, so TransactionNotSupported is
     * unchecked; a MOVE passed here fails before any field is set.
     */
    private Transaction(FileOperation fileOperation, File path) throws TransactionNotSupported {
        if(FileOperation.MOVE.equals(fileOperation))
                throw new TransactionNotSupported("Cannot create a " + fileOperation.getOperationName() + " Transaction with just one path!");
        initTransaction(fileOperation, path, null);
    }
    private Transaction(FileOperation fileOperation, File pathFrom, File pathTo){
        initTransaction(fileOperation, pathFrom, pathTo);
    }
    private void initTransaction(FileOperation fileOperation, File pathFrom, File pathTo){
        this.fileOperation = fileOperation;
        this.pathFrom = pathFrom;
        this.pathTo = pathTo;
        // Taken at construction. Because equals compares it, two transactions built with the same
        // operation and paths in different milliseconds are unequal.
        this.date = new Date();
    }
    public static Transaction none(){
        // Both paths stay null, which equals and hashCode handle through their null checks.
        return new Transaction(FileOperation.NONE, null);
    }
    public static Transaction delete(File path){
        return new Transaction(FileOperation.DELETE, path);
    }

    public static Transaction create(File path){
        return new Transaction(FileOperation.CREATE, path);
    }

    public static Transaction read(File path){
        return new Transaction(FileOperation.READ, path);
    }

    public static Transaction write(File path){
        return new Transaction(FileOperation.WRITE, path);
    }
    public FileOperation getFileOperation() {
        return fileOperation;
    }

    public Date getDate() {
        return date;
    }

    public File getPathFrom() {
        return pathFrom;
    }

    public File getPathTo() {
        return pathTo;
    }

    @Override
    public String toString() {
        return "Transaction{" +
                "fileOperation=" + fileOperation +
                ", pathFrom=" + pathFrom +
                ", pathTo=" + pathTo +
                ", date=" + date +
                '}';
    }

    @Override
    protected Transaction clone() {
        // The copy gets its own fresh date from initTransaction, not this object's date.
        return new Transaction(this.getFileOperation(), this.getPathFrom(), this.getPathTo());
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Transaction that = (Transaction) o;

        if (fileOperation != that.fileOperation) return false;
        if (pathFrom != null ? !pathFrom.equals(that.pathFrom) : that.pathFrom != null) return false;
        if (pathTo != null ? !pathTo.equals(that.pathTo) : that.pathTo != null) return false;
        // date is never null because initTransaction always sets it, so no null check is needed
        // here or in hashCode.
        return date.equals(that.date);
    }

    @Override
    public int hashCode() {
        int result = fileOperation.hashCode();
        result = 31 * result + (pathFrom != null ? pathFrom.hashCode() : 0);
        result = 31 * result + (pathTo != null ? pathTo.hashCode() : 0);
        result = 31 * result + date.hashCode();
        return result;
    }

    /**
     * NONE is 0 and each other id is a distinct single bit: 1, 2, 4, 8, 16.
     */
    public enum FileOperation {
        /* empty transaction */
        NONE((byte )0),
        /* file delete */
        DELETE((byte) 1 /* 2 ^ 0 */),
        /* file create */
        CREATE((byte)2 /* 2 ^ 1 */),
        /* file move */
        MOVE((byte)4 /* 2 ^ 2 */),
        /* file/folder read */
        READ((byte)8/* 2 ^ 3 */),
        /* file/folder write */
        WRITE((byte)16/* 2 ^ 4 */);
        private String operationName;
        private byte id;
        FileOperation(byte id){
            this.id = id;
            // Wraps the constant name in brackets, so DELETE becomes "[DELETE]"; toString and the
            // MOVE error message both use this form.
            operationName = "[" + this.name() + "]";
        }

        public String getOperationName(){
            return operationName;
        }
        public byte getId(){
            return this.id;
        }

        @Override
        public String toString() {
            return operationName;
        }
    }

    static {
        bytesToTypeMap = new HashMap<>();
        none();
        Charset utf8 = Charset.forName("UTF-8");
        // values() yields all six constants, so the map ends with six entries.
        for(FileOperation op : FileOperation.values()){
            bytesToTypeMap.put(op.getId(), op);
        }
    }
}
