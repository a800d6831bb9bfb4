/*
 * Writes a Z report message and its child records to a second database connection, using prepared
 * stored-function calls and batched inserts, and can log timing rows on the primary connection.
 * Call connectDB first: it prepares the trace insert and reads the trace setting. connectDB2 then
 * opens the second connection and prepares every statement the Con2 writers use. insertMsjCon2
 * must run before the batch methods, because it captures the message id that each batched row
 * carries. The shared _flagIgnoraZ flag makes every writer return null without touching the
 * database, and insertMsjCon2 sets it when no id comes back.
 */
package pelrorel.v0;

import dec.DECDbAccessRoot;
import dec.LogTrace;
import dec.Params;

import java.lang.reflect.Method;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Types;

public class DbAccessImpl extends DECDbAccessRoot
{
    /**
     * Opened once by connectDB2; while it is non-null, later connectDB2 calls return at once.
     */
    private Connection _connection2;
    private CallableStatement cstmtMsjCon2;
    private CallableStatement cstmtUpdateMsjCon2;
    private CallableStatement cstmtBonSVCon2;
    private CallableStatement cstmtCoteCon2;
    private CallableStatement cstmtActCon2;
    private CallableStatement cstmtAvCon2;
    private CallableStatement cstmtPlCon2;
    private CallableStatement cstmtEvCon2;
    /**
     * Each addBatch call queues rows here, and nothing reaches the database until the matching
     * execute method runs.
     */
    private PreparedStatement pstmtBatchInsertBonCon2;
    private PreparedStatement pstmtBatchInsertCoteCon2;
    private boolean _flagIgnoraZ;
    /**
     * Message id returned by insert_msj, bound as id_msj in every batched bon and cote row.
     */
    private String _idMsj;
    /**
     * Public and set from outside; trace writes it as the secventa column of each timing row.
     */
    public long _decId;
    /**
     * Value of property A4200Trace, defaulting to "N"; only "D" turns tracing on, and it stays
     * null until connectDB runs, so trace does nothing before then.
     */
    private String _trace;
    private PreparedStatement pstmtTrace;

    /**
     * setez flagul ignora; cand este true nu se mai fac insert/update
     * pe conexiunea secundara
     */
    public void setFlagIgnoraZ(boolean flagIgnoraZ)
    {
        _flagIgnoraZ = flagIgnoraZ;
    }

    public boolean getFlagIgnoraZ()
    {
        return _flagIgnoraZ;
    }

    /**
     * Returns whatever super.connectDB returns, then prepares the trace statement on the inherited
     * _connection and reads the trace setting.
     */
    @Override
    public String connectDB(Connection connection)
    {
        String ret = null;

        try
        {
           ret = super.connectDB(connection);

           // Prepared once here and reused by trace for every row.
           pstmtTrace = _connection.prepareStatement(
              "insert into a4200_trace (secventa, operatie, durata) values (?, ?, ?)");

           _trace = Params.getProperty("A4200Trace", "N");

           return ret;
        }
        catch (Throwable ex)
        {
           // Any failure, including one from super.connectDB or Params, becomes the returned text
           // instead of an exception.
           return ex.toString();
        }
    }

    public void connectDB2(long id, long sterge)
    {
        // Keeps the first connection and its prepared statements, so statements are never prepared
        // twice.
        if (_connection2 != null)
        {
            return;
        }

        Class con = null;
        Method mth = null;

        try
        {
            // The connection class is looked up by name at run time, and its static
            // getConnection(String) is asked for the pool named "conAmefBonuri".
            con = Class.forName("validator.DECConnection");

            mth = con.getMethod("getConnection", String.class);
            _connection2 = (Connection) mth.invoke(null, "conAmefBonuri");

            if (_connection2 == null)
            {
                // Asks the same class for the reason; a message is used only if it is longer than
                // one character after trimming, so " x " falls back to the generic text.
                mth = con.getMethod("getEroareConectare");
                String err = (String) mth.invoke(null);

                establishResults(err != null && err.trim().length() > 1 ? err : "eroare conexiune secundara", 4,
                                 "conectare la BD secundara");

                return;
            }

            // In each "{? = call ...}" parameter 1 is the function result, so function argument k
            // is index k+1; the writers register 1 and 2 as outputs, and insert_msj also index 6.
            cstmtMsjCon2 = _connection2.prepareCall("{? = call a4201_loader.insert_msj(?, ?, ?, ?, ?, ?)}");
            cstmtUpdateMsjCon2 = _connection2.prepareCall("{? = call a4201_loader.update_msj(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)}");
            cstmtBonSVCon2 = _connection2.prepareCall("{? = call a4201_loader.insert_bonSV(?, ?, ?, ?, ?, ?, ?, ?, ?)}");
            cstmtCoteCon2 = _connection2.prepareCall("{? = call a4201_loader.insert_cote(?, ?, ?)}");
            cstmtActCon2 = _connection2.prepareCall("{? = call a4201_loader.insert_act(?, ?, ?, ?, ?, ?)}");
            cstmtAvCon2 = _connection2.prepareCall("{? = call a4201_loader.insert_av(?, ?)}");
            cstmtPlCon2 = _connection2.prepareCall("{? = call a4201_loader.insert_pl(?, ?, ?, ?)}");
            cstmtEvCon2 = _connection2.prepareCall("{? = call a4201_loader.insert_ev(?, ?, ?, ?)}");

            // All values are bound as strings and converted in SQL, so each number must be
            // parseable by to_number and data_bon must match yyyymmddhh24miss.
            pstmtBatchInsertBonCon2 = _connection2.prepareStatement(
              "insert into A4201_BONSV (secventa, id_msj, NR_BON, moneda_i, suma_i, moneda_p, suma_p, com, totTva, data_bon) "+
              "values (to_number(?), to_number(?), to_number(?), ?, to_number(?), ?, to_number(?), to_number(?), to_number(?), to_date(?,'yyyymmddhh24miss'))");

            pstmtBatchInsertCoteCon2 = _connection2.prepareStatement(
              "insert into A4201_COTE_BON (secventa, id_msj, id_bon, cota_com, tva) "+
              "values (to_number(?), to_number(?), to_number(?), to_number(?), to_number(?))");
        }
        catch (Throwable ex)
        {
            // If the failure comes after _connection2 was assigned, the guard above makes later
            // calls return without preparing the remaining statements.
            establishResults(ex.toString(), 4, "conectare la BD secundara");
        }

    }

    /**
     * Inserts one row of (decId, operation name, elapsed milliseconds) when tracing is "D"; errors
     * only go to LogTrace, so a failing trace never interrupts a write.
     */
    public void trace(String tip, long durata)
    {
        if (_trace != null && _trace.equals("D"))
        {
            try
            {
                pstmtTrace.setLong(1, _decId);
                pstmtTrace.setString(2, tip);
                pstmtTrace.setLong(3, durata);
                pstmtTrace.executeUpdate();
            }
            catch (Throwable ex)
            {
                LogTrace.log("eroare trace: '"+tip+"': "+ex.toString(), 2);
            }
        }
    }

    /**
     * Inserts the message header through insert_msj; the writers below depend on the id it
     * returns.
     */
    public String insertMsjCon2(Msj obj)
    {
        if (_flagIgnoraZ)
        {
            return null;
        }

        long time = System.currentTimeMillis();
        String type = "msj Con2";

        try
        {
            cstmtMsjCon2.registerOutParameter(1, Types.VARCHAR);
            cstmtMsjCon2.registerOutParameter(2, Types.INTEGER);
            // Index 6 is the fifth function argument, which returns the message id.
            cstmtMsjCon2.registerOutParameter(6, Types.VARCHAR);

            cstmtMsjCon2.setString(3, obj._a4200DecId);
            cstmtMsjCon2.setString(4, obj._idZ);
            cstmtMsjCon2.setString(5, obj._idData);
            cstmtMsjCon2.setString(7, obj._nui);

            cstmtMsjCon2.execute();

            _idMsj = cstmtMsjCon2.getString(6);

            // Without an id the rest of the Z report is skipped: every later Con2 writer returns
            // null until setFlagIgnoraZ(false) is called.
            if (_idMsj == null)
            {
                _flagIgnoraZ = true; // restul raportului Z nu mai este transferat
            }

            // Timing is recorded only on the success path, because the catch branch skips trace.
            trace("insertMsjCon2", System.currentTimeMillis() - time);

            return establishResults(cstmtMsjCon2, type);
        }

        catch (Throwable ex)
        {
            return establishResults(ex.toString(), 4, type);
        }
    }

    /**
     * Sends the report totals as sixteen string arguments at indexes 3 to 18; the set calls must
     * follow the argument order of update_msj.
     */
    public String updateMsjCon2(Msj obj)
    {
        if (_flagIgnoraZ)
        {
            return null;
        }

        String type = "updateMsj Con2";
        long time = System.currentTimeMillis();

        try
        {
            cstmtUpdateMsjCon2.registerOutParameter(1, Types.VARCHAR);
            cstmtUpdateMsjCon2.registerOutParameter(2, Types.INTEGER);

            cstmtUpdateMsjCon2.setString(3, obj._idDataZ);
            cstmtUpdateMsjCon2.setString(4, obj._nrA);
            cstmtUpdateMsjCon2.setString(5, obj._nrB);
            cstmtUpdateMsjCon2.setString(6, obj._totB);
            cstmtUpdateMsjCon2.setString(7, obj._nrBC);
            cstmtUpdateMsjCon2.setString(8, obj._nrAn);
            cstmtUpdateMsjCon2.setString(9, obj._totA);
            cstmtUpdateMsjCon2.setString(10, obj._nrR);
            cstmtUpdateMsjCon2.setString(11, obj._totR);
            cstmtUpdateMsjCon2.setString(12, obj._nrM);
            cstmtUpdateMsjCon2.setString(13, obj._totM);
            cstmtUpdateMsjCon2.setString(14, obj._totTva);
            cstmtUpdateMsjCon2.setString(15, obj._sume_serv_in);
            cstmtUpdateMsjCon2.setString(16, obj._sume_serv_out);
            cstmtUpdateMsjCon2.setString(17, obj._totC);

            cstmtUpdateMsjCon2.setString(18, obj._nrBMe);

            cstmtUpdateMsjCon2.execute();

            trace("updateMsjCon2", System.currentTimeMillis() - time);

            return establishResults(cstmtUpdateMsjCon2, type);
        }

        catch (Throwable ex)
        {
            return establishResults(ex.toString(), 4, type);
        }
    }

    /**
     * Writes one receipt per round trip through insert_bonSV; insertBonBatch queues the same
     * fields for a bulk insert instead.
     */
    public String insertBonSV(BonSV obj)
    {
        if (_flagIgnoraZ)
        {
            return null;
        }

        String type = "bonSV con2";

        long time = System.currentTimeMillis();

        try
        {
            cstmtBonSVCon2.registerOutParameter(1, Types.VARCHAR);
            cstmtBonSVCon2.registerOutParameter(2, Types.INTEGER);

            cstmtBonSVCon2.setString(3, obj._idBon);
            cstmtBonSVCon2.setString(4, obj._moneda_i);
            cstmtBonSVCon2.setString(5, obj._suma_i);
            cstmtBonSVCon2.setString(6, obj._moneda_p);
            cstmtBonSVCon2.setString(7, obj._suma_p);
            cstmtBonSVCon2.setString(8, obj._com);
            cstmtBonSVCon2.setString(9, obj._totTva);
            cstmtBonSVCon2.setString(10, obj._idDataB);

            cstmtBonSVCon2.execute();

            trace("insertBonSV", System.currentTimeMillis() - time);

            return establishResults(cstmtBonSVCon2, type);
        }

        catch (Throwable ex)
        {
            return establishResults(ex.toString(), 4, type);
        }

    }

    /**
     * Sends only the rate and VAT; no message or receipt id is bound here.
     */
    public String insertCote(Cote obj)
    {
        if (_flagIgnoraZ)
        {
            return null;
        }

        String type = "cote Con2";

        long time = System.currentTimeMillis();

        try
        {
            cstmtCoteCon2.registerOutParameter(1, Types.VARCHAR);
            cstmtCoteCon2.registerOutParameter(2, Types.INTEGER);

            cstmtCoteCon2.setString(3, obj._cota_com);
            cstmtCoteCon2.setString(4, obj._tva);

            cstmtCoteCon2.execute();

            trace("insertCote", System.currentTimeMillis() - time);

            return establishResults(cstmtCoteCon2, type);
        }

        catch (Throwable ex)
        {
            return establishResults(ex.toString(), 4, type);
        }
    }

    /**
     * Binds the five activity fields to indexes 3 to 7 of insert_act.
     */
    public String insertAct(Act obj)
    {
        if (_flagIgnoraZ)
        {
            return null;
        }

        String type = "act Con2";

        long time = System.currentTimeMillis();

        try
        {
            cstmtActCon2.registerOutParameter(1, Types.VARCHAR);
            cstmtActCon2.registerOutParameter(2, Types.INTEGER);

            cstmtActCon2.setString(3, obj._tipAct);
            cstmtActCon2.setString(4, obj._totAct);
            cstmtActCon2.setString(5, obj._totCom);
            cstmtActCon2.setString(6, obj._mon);
            cstmtActCon2.setString(7, obj._cota_act);

            cstmtActCon2.execute();

            trace("insertAct", System.currentTimeMillis() - time);

            return establishResults(cstmtActCon2, type);
        }

        catch (Throwable ex)
        {
            return establishResults(ex.toString(), 4, type);
        }
    }

    /**
     * Takes the parent Msj and sends only its _data field to insert_av.
     */
    public String insertAv(Msj obj)
    {
        if (_flagIgnoraZ)
        {
            return null;
        }

        String type = "av Con2";

        long time = System.currentTimeMillis();

        try
        {
            cstmtAvCon2.registerOutParameter(1, Types.VARCHAR);
            cstmtAvCon2.registerOutParameter(2, Types.INTEGER);

            cstmtAvCon2.setString(3, obj._data);

            cstmtAvCon2.execute();

            trace("insertAv", System.currentTimeMillis() - time);

            return establishResults(cstmtAvCon2, type);
        }

        catch (Throwable ex)
        {
            return establishResults(ex.toString(), 4, type);
        }
    }

    /**
     * Binds payment type, value and currency text to insert_pl.
     */
    public String insertPl(Pl obj)
    {
        if (_flagIgnoraZ)
        {
            return null;
        }

        String type = "pl Con2";

        long time = System.currentTimeMillis();

        try
        {
            cstmtPlCon2.registerOutParameter(1, Types.VARCHAR);
            cstmtPlCon2.registerOutParameter(2, Types.INTEGER);

            cstmtPlCon2.setString(3, obj._tipP);
            cstmtPlCon2.setString(4, obj._valPl);
            cstmtPlCon2.setString(5, obj._monPl);

            cstmtPlCon2.execute();

            trace("insertPl", System.currentTimeMillis() - time);

            return establishResults(cstmtPlCon2, type);
        }

        catch (Throwable ex)
        {
            return establishResults(ex.toString(), 4, type);
        }

    }

    /**
     * Sends the event start, end and type taken from the Msj.
     */
    public String insertEv(Msj obj)
    {
        if (_flagIgnoraZ)
        {
            return null;
        }

        String type = "ev Con2";

        long time = System.currentTimeMillis();

        try
        {
            cstmtEvCon2.registerOutParameter(1, Types.VARCHAR);
            cstmtEvCon2.registerOutParameter(2, Types.INTEGER);

            cstmtEvCon2.setString(3, obj._dataI);
            cstmtEvCon2.setString(4, obj._dataF);
            cstmtEvCon2.setString(5, obj._tipE);

            cstmtEvCon2.execute();

            trace("insertEv", System.currentTimeMillis() - time);

            return establishResults(cstmtEvCon2, type);
        }

        catch (Throwable ex)
        {
            return establishResults(ex.toString(), 4, type);
        }
    }

    /**
     * Queues one A4201_BONSV row without a database round trip and returns null on success, so the
     * timing covers only binding; secventa comes from msj._a4200DecId and id_msj from the id
     * captured by insertMsjCon2.
     */
    public String insertBonBatch(BonSV obj, Msj msj)
    {
        if (_flagIgnoraZ)
        {
            return null;
        }

        String type = "bon batch Con2";

        long time = System.currentTimeMillis();

        try
        {
            pstmtBatchInsertBonCon2.setString(1, msj._a4200DecId);
            pstmtBatchInsertBonCon2.setString(2, _idMsj);
            pstmtBatchInsertBonCon2.setString(3, obj._idBon);
            pstmtBatchInsertBonCon2.setString(4, obj._moneda_i);
            pstmtBatchInsertBonCon2.setString(5, obj._suma_i);
            pstmtBatchInsertBonCon2.setString(6, obj._moneda_p);
            pstmtBatchInsertBonCon2.setString(7, obj._suma_p);
            pstmtBatchInsertBonCon2.setString(8, obj._com);
            pstmtBatchInsertBonCon2.setString(9, obj._totTva);
            pstmtBatchInsertBonCon2.setString(10, obj._idDataB);

            pstmtBatchInsertBonCon2.addBatch();

            trace("insertBonBatch", System.currentTimeMillis() - time);

            return null;
        }

        catch (Throwable ex)
        {
            return establishResults(ex.toString(), 4, type);
        }
    }

    /**
     * Sends every queued bon row at once and ignores the per-row update counts; if the flag was
     * set after rows were queued, this returns before sending them.
     */
    public String executeBonBatch()
    {
        if (_flagIgnoraZ)
        {
            return null;
        }

        String type = "bon execute batch Con2";

        long time = System.currentTimeMillis();

        try
        {
            pstmtBatchInsertBonCon2.executeBatch();

            trace("executeBonBatch", System.currentTimeMillis() - time);

            return null;
        }

        catch (Throwable ex)
        {
            return establishResults(ex.toString(), 4, type);
        }
    }

    /**
     * Queues one A4201_COTE_BON row; id_bon takes the receipt's _idBon, which ties the rate row to
     * its receipt within the same message.
     */
    public String insertCoteBatch(ValidatorImpl.CoteSave obj, Msj msj)
    {
        if (_flagIgnoraZ)
        {
            return null;
        }

        String type = "cote batch Con2";

        long time = System.currentTimeMillis();

        try
        {
            pstmtBatchInsertCoteCon2.setString(1, msj._a4200DecId);
            pstmtBatchInsertCoteCon2.setString(2, _idMsj);
            pstmtBatchInsertCoteCon2.setString(3, obj._idBon);
            pstmtBatchInsertCoteCon2.setString(4, obj._cota_com);
            pstmtBatchInsertCoteCon2.setString(5, obj._tva);

            pstmtBatchInsertCoteCon2.addBatch();

            trace("insertCoteBatch", System.currentTimeMillis() - time);

            return null;
        }

        catch (Throwable ex)
        {
            return establishResults(ex.toString(), 4, type);
        }
    }

    /**
     * Flushes the queued cote rows under the same flag rule as executeBonBatch.
     */
    public String executeCoteBatch()
    {
        if (_flagIgnoraZ)
        {
            return null;
        }

        String type = "cote execute batch Con2";

        long time = System.currentTimeMillis();

        try
        {
            pstmtBatchInsertCoteCon2.executeBatch();

            trace("executeCoteBatch", System.currentTimeMillis() - time);

            return null;
        }

        catch (Throwable ex)
        {
            return establishResults(ex.toString(), 4, type);
        }
    }

}
