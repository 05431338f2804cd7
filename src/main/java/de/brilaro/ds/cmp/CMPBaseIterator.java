/*
 * Base cursor over a list loaded from a callable; subclasses supply asDTO to convert each element.
 * Only revalidate loads the list: it resets the position to -1 and clears any stored error. A
 * failed load stores the error, and getCurrent returns it until a later load succeeds. Before the
 * first revalidate, the iterator reports size 0 and moves by nothing.
 */
package de.brilaro.ds.cmp;

import java.util.List;

import std.Callable;
import std.Result;
import std.datasource.DSErr;
import std.datasource.DTO;
import std.datasource.Iterator;

public abstract class CMPBaseIterator<T> implements Iterator<DTO> {
    private List<T> dataList;
    private long position = -1;
    /**
     * Error from the last failed revalidate. On failure, dataList and position keep their previous
     * values.
     */
    private DSErr err = null;
    private Callable<Result<List<T>, DSErr>> dataCallable;

    public CMPBaseIterator(Callable<Result<List<T>, DSErr>> dataCallable){
        this.dataCallable = dataCallable;
    }

    @Override
    public Result<Long, DSErr> getSizeHint() {
        if(dataList == null){
            return Result.ok(0L);
        }
        return Result.ok((long)dataList.size());
    }

    @Override
    public Result<DTO, DSErr> getCurrent() {
        if(dataCallable == null){
            return Result.err(new DSErr(DSErr.DSErrType.ProtocolError, "No Data Callable"));
        }
        if(err != null){
            return Result.err(err);
        }

        // Position -1 after a fresh load, or an empty list, gives NoData instead of calling asDTO.
        if((dataList != null) && (dataList.size()>position) && (position >= 0)){
            return asDTO(dataList.get((int)position));
        }
        else{
            return Result.err(new DSErr(DSErr.DSErrType.NoData, "empty list or out of bounds"));
        }
    }

    @Override
    public Result<Long, DSErr> move(long l) {
        long moved = 0;
        if(dataList != null) {
            // Forward moves stop at size-1 and backward moves at 0. For example, with size 2 and
            // position 0, move(3) sets 1 and returns 1.
            if (l > 0) {
                long cpos = position;
                if ((cpos + l) >= dataList.size()) {
                    position = dataList.size() -1;
                } else {
                    position += l;
                }
                moved = position - cpos;
            } else {
                moved = 0;
            }
            if (l < 0 && position >= 0) {
                long cpos = position;

                if (cpos + l <= 0) {
                    position = 0;
                } else {
                    position = cpos + l;
                }
                moved = position - cpos;
            }
        }
        return Result.ok(moved);
    }

    @Override
    public Result<Iterator<DTO>, DSErr> revalidate() {
        if(dataCallable == null){
            return Result.err(new DSErr(DSErr.DSErrType.ProtocolError, "No Data Callable"));
        }

        Result<List<T>,DSErr> result = dataCallable.call();
        if(result.isOk()){
            position = -1;
            dataList = result.get();
            err = null;
            return  Result.ok(this);
        }
        else{
            err = result.getErr();
            return result.castErr();
        }
    }

    /**
     * Converts one list element; getCurrent calls it only for an in-range position.
     */
    protected abstract Result<DTO, DSErr> asDTO(T data);

}
