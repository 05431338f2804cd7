package de.brilaro.ds.acd;

import de.brilaro.acd.ACDErr;
import de.brilaro.acd.Node;

import std.Callable;
import std.Result;
import std.datasource.DSErr;
import std.datasource.DTO;
import std.datasource.Iterator;

/**
 * The listing of a node that has no children (a file). The node must still be there: looking it
 * up fails the construction like a NodeListIterator's.
 */
public class EmptyIterator implements Iterator<DTO> {

    private final Callable<Result<Node, ACDErr>> nodeCallable;

    public EmptyIterator(Callable<Result<Node, ACDErr>> nodeCallable) throws NodeListIteratorException {
        this.nodeCallable = nodeCallable;
        Result<Node, ACDErr> node = nodeCallable.call();
        if (node.hasErr()) {
            throw new NodeListIteratorException(DataSourceACD.mapErr(node).getErr());
        }
    }

    @Override
    public Result<Long, DSErr> getSizeHint() {
        return Result.ok(0L);
    }

    @Override
    public Result<DTO, DSErr> getCurrent() {
        return Result.err(new DSErr(DSErr.DSErrType.NoData));
    }

    @Override
    public Result<Long, DSErr> move(long rel) {
        return Result.ok(0L);
    }

    @Override
    public Result<Iterator<DTO>, DSErr> revalidate() {
        try {
            return Result.ok(new EmptyIterator(nodeCallable));
        } catch (NodeListIteratorException e) {
            return Result.err(e.getErr());
        }
    }
}
