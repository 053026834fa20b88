package repository

import app.notifee.core.database.NotifeeCoreDatabase_Impl
import support.DeleteStatement

/** The queries on the table work_data. */
class WorkDataQueries(
    val database: NotifeeCoreDatabase_Impl,
    val deleteStatement: DeleteStatement = DeleteStatement(database, "DELETE FROM work_data WHERE id = ?")
)

/** The store of work data. */
class WorkDataStore(val queries: WorkDataQueries)
