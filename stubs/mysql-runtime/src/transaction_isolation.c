/*
 * Part of the stand-in for the bundled MySQL 8.4 server (see ../bin/mysqld). MySQL 8 names the
 * session isolation level and access mode "transaction_isolation" and "transaction_read_only",
 * and MySQL's JDBC driver reads them from an 8.x server; MariaDB 10.11 names them "tx_isolation"
 * and "tx_read_only" only. This server plugin, named "transaction", adds the session variables
 * "isolation" and "read_only", which MariaDB lists as transaction_isolation and
 * transaction_read_only. They hold the server's defaults, REPEATABLE-READ and read-write.
 */
#include <mysql/plugin.h>

static MYSQL_THDVAR_STR(isolation, PLUGIN_VAR_RQCMDARG | PLUGIN_VAR_MEMALLOC,
                        "The transaction isolation level, under its MySQL 8 name.",
                        NULL, NULL, "REPEATABLE-READ");

static MYSQL_THDVAR_BOOL(read_only, PLUGIN_VAR_OPCMDARG,
                         "Whether transactions are read-only, under its MySQL 8 name.",
                         NULL, NULL, 0);

static struct st_mysql_sys_var *variables[] = {MYSQL_SYSVAR(isolation), MYSQL_SYSVAR(read_only), NULL};

static struct st_mysql_daemon daemon_info = {MYSQL_DAEMON_INTERFACE_VERSION};

maria_declare_plugin(transaction)
{
  MYSQL_DAEMON_PLUGIN, &daemon_info, "transaction", "AlnoMex",
  "MySQL 8 names of the transaction isolation and access mode", PLUGIN_LICENSE_GPL,
  NULL, NULL, 0x0100, NULL, variables, "1.0", MariaDB_PLUGIN_MATURITY_STABLE
}
maria_declare_plugin_end;
