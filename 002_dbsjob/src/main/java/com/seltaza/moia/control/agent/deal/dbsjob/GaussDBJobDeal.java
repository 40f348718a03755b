/*
 * Runs one stored-procedure call given on the command line, using the PostgreSQL JDBC driver. The
 * arguments are url, user, password and call text, in that order; it connects, prepares and
 * executes the call, then closes both resources on success.
 */
package com.seltaza.moia.control.agent.deal.dbsjob;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DriverManager;

/**
 * @desc   ：GaussDB job调用方
 */
public class GaussDBJobDeal {
    public static void main(String[] args) {
        Connection con = null;
        CallableStatement proc = null;
        try {
            //连接地址
            String url = args[0];
            System.out.println("url:" + url);

            //用户名
            String user = args[1];
            System.out.println("user:" + user);

            //密码
            String passwprd = args[2];
            // The password is masked, while the other arguments are printed as given.
            System.out.println("passwprd:******");

            //存储过程
            String ddl = args[3];
            System.out.println("proc:" + ddl);

            Class.forName("org.postgresql.Driver");
            System.out.println("connect db:" + url);
            con = DriverManager.getConnection(url, user, passwprd);

            System.out.println("start to deal job:" + ddl);

            // The fourth argument is passed unchanged as JDBC call text.
            proc = con.prepareCall(ddl);
            proc.execute();
            System.out.println("process run finished");
            proc.close();
            con.close();
        } catch (Exception e) {
            System.out.println(e.getMessage());
            System.out.println("Job execute failed!");
            System.out.println(e.getMessage());
            // Rethrowing as unchecked makes main end abnormally; fewer than four arguments also
            // end up here.
            throw new RuntimeException(e);
        }
    }
}
