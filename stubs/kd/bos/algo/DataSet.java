// Stand-in of the host platform (kd.bos): an iterable, closable set of rows.
package kd.bos.algo;

/**
 * 数据集。
 */
public interface DataSet extends Iterable<Row>, AutoCloseable {

    @Override
    void close();
}
