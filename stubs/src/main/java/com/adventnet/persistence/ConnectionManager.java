/* Stand-in for the persistence framework (com.adventnet.persistence): its connection pool and transaction manager over the embedded H2 database. See README, "Stand-ins". */
package com.adventnet.persistence;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Properties;
import javax.transaction.HeuristicMixedException;
import javax.transaction.HeuristicRollbackException;
import javax.transaction.InvalidTransactionException;
import javax.transaction.NotSupportedException;
import javax.transaction.RollbackException;
import javax.transaction.Status;
import javax.transaction.Synchronization;
import javax.transaction.SystemException;
import javax.transaction.Transaction;
import javax.transaction.TransactionManager;
import javax.transaction.xa.XAResource;
import org.h2.jdbcx.JdbcConnectionPool;

/**
 * Hands out connections to the database named in conf/database_params.conf (url, username,
 * password). The system property db.url, when set, replaces the url's database (the part before
 * the first ';'), keeping its settings: tests use an in-memory database this way. Inside a transaction begun on
 * {@link #getTransactionManager()} every call on the thread gets the transaction's one connection,
 * whose close() is then left to commit or rollback.
 */
public class ConnectionManager
{
    /**
     * Builds the H2 pool on first use and caps it at 50 connections; each transaction lives in a
     * ThreadLocal, so begin, commit, rollback, suspend and resume act only on the calling thread,
     * and the transaction's connection is closed when it commits or rolls back.
     */
    private static JdbcConnectionPool pool;
    private static final ThreadLocal<Tx> CURRENT = new ThreadLocal<>();
    private static final TransactionManager TM = new TM();

    private static synchronized JdbcConnectionPool pool()
    {
        if (pool == null)
        {
            Properties p = new Properties();
            String home = System.getProperty("catalina.home", "..");
            try (InputStream in = new FileInputStream(home + "/conf/database_params.conf"))
            {
                p.load(in);
            }
            catch (IOException e)
            {
                throw new IllegalStateException("Cannot read conf/database_params.conf", e);
            }
            String url = p.getProperty("url");
            if (System.getProperty("db.url") != null)
            {
                url = System.getProperty("db.url") + url.substring(url.indexOf(';'));
            }
            pool = JdbcConnectionPool.create(url, p.getProperty("username", "sa"), p.getProperty("password", ""));
            pool.setMaxConnections(50);
        }
        return pool;
    }

    public static Connection getConnection() throws SQLException
    {
        Tx tx = CURRENT.get();
        if (tx != null)
        {
            Connection con = tx.con;
            return (Connection) Proxy.newProxyInstance(Connection.class.getClassLoader(), new Class<?>[] {Connection.class}, (proxy, method, args) -> {
                if (method.getName().equals("close"))
                {
                    return null;
                }
                try
                {
                    return method.invoke(con, args);
                }
                catch (java.lang.reflect.InvocationTargetException e)
                {
                    throw e.getCause();
                }
            });
        }
        return pool().getConnection();
    }

    public static TransactionManager getTransactionManager()
    {
        return TM;
    }

    private static class Tx implements Transaction
    {
        final Connection con;
        int status = Status.STATUS_ACTIVE;

        Tx(Connection con)
        {
            this.con = con;
        }

        @Override
        public void commit() throws RollbackException, SystemException
        {
            try
            {
                if (status == Status.STATUS_MARKED_ROLLBACK)
                {
                    rollback();
                    throw new RollbackException("The transaction was marked for rollback");
                }
                con.commit();
                status = Status.STATUS_COMMITTED;
                con.close();
            }
            catch (SQLException e)
            {
                rollback();
                throw (SystemException) new SystemException(e.getMessage()).initCause(e);
            }
        }

        @Override
        public void rollback() throws SystemException
        {
            try
            {
                status = Status.STATUS_ROLLEDBACK;
                con.rollback();
                con.close();
            }
            catch (SQLException e)
            {
                throw (SystemException) new SystemException(e.getMessage()).initCause(e);
            }
        }

        @Override
        public void setRollbackOnly()
        {
            status = Status.STATUS_MARKED_ROLLBACK;
        }

        @Override
        public int getStatus()
        {
            return status;
        }

        /**
         * Enlists nothing and answers false, whereas JTA enlists the XA resource in the
         * transaction; only the thread's one JDBC connection takes part here.
         */
        @Override
        public boolean enlistResource(XAResource xaRes)
        {
            return false;
        }

        @Override
        public boolean delistResource(XAResource xaRes, int flag)
        {
            return false;
        }

        /**
         * Throws UnsupportedOperationException, whereas JTA registers the callback to run before
         * and after completion.
         */
        @Override
        public void registerSynchronization(Synchronization sync)
        {
            throw new UnsupportedOperationException();
        }
    }

    private static class TM implements TransactionManager
    {
        @Override
        public void begin() throws NotSupportedException, SystemException
        {
            if (CURRENT.get() != null)
            {
                throw new NotSupportedException("A transaction is already active on this thread");
            }
            try
            {
                Connection con = pool().getConnection();
                con.setAutoCommit(false);
                CURRENT.set(new Tx(con));
            }
            catch (SQLException e)
            {
                throw (SystemException) new SystemException(e.getMessage()).initCause(e);
            }
        }

        private Tx current() throws IllegalStateException
        {
            Tx tx = CURRENT.get();
            if (tx == null)
            {
                throw new IllegalStateException("No transaction is active on this thread");
            }
            return tx;
        }

        @Override
        public void commit() throws RollbackException, HeuristicMixedException, HeuristicRollbackException, SystemException
        {
            Tx tx = current();
            CURRENT.remove();
            tx.commit();
        }

        @Override
        public void rollback() throws SystemException
        {
            Tx tx = current();
            CURRENT.remove();
            tx.rollback();
        }

        @Override
        public void setRollbackOnly()
        {
            current().setRollbackOnly();
        }

        @Override
        public int getStatus()
        {
            Tx tx = CURRENT.get();
            return tx == null ? Status.STATUS_NO_TRANSACTION : tx.getStatus();
        }

        @Override
        public Transaction getTransaction()
        {
            return CURRENT.get();
        }

        /**
         * The timeout is ignored, whereas JTA applies it to transactions begun afterwards on the
         * thread.
         */
        @Override
        public void setTransactionTimeout(int seconds)
        {
        }

        @Override
        public Transaction suspend()
        {
            Tx tx = CURRENT.get();
            CURRENT.remove();
            return tx;
        }

        /**
         * Replaces any transaction the thread already has without a check, whereas JTA throws
         * IllegalStateException when the thread is already associated with another transaction.
         */
        @Override
        public void resume(Transaction tx) throws InvalidTransactionException
        {
            if (!(tx instanceof Tx))
            {
                throw new InvalidTransactionException("Not a transaction of this manager");
            }
            CURRENT.set((Tx) tx);
        }
    }
}
