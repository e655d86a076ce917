# The CRIMSON console commands. CrimsonMain runs "from startup import *" in the shared console
# before any script, and the gui/ classes send these same commands with Root.runCommand. Each
# command is a thin call into the Java classes that do the work; those print their own errors.

from java.io import File
from java.lang import System
from java.net import URL
from java.util import IdentityHashMap

from edu.upenn.crimson import CrimsonMain, CrimsonUtils, InvalidIDException, Model, ObjectHandles
from edu.upenn.crimson import Partition, Query, Species, Tree
from edu.upenn.crimson.io import Database, FileIO, Models, NexusFile, Partitions, Queries, SQL, Trees
from edu.upenn.crimson.gui import GUIUtils, ModelEditor, ModelManager, ModelUtils, QueryEditor
from edu.upenn.crimson.gui import QueryManager, QueryUtils, Root, TreeManager, TreeUtils, ViewHTML

ABOUT = ['CRIMSON v2.1 beta',
         'By Alex Sample, Jordan Doe, and Casey Roe.',
         'Copyright 2006, Example Institute.  All rights reserved.']

COMMANDS = [
    ('loadPython(filename)', 'run a script file'),
    ('setDBType(type)', 'Oracle, MySQL or Proxy'),
    ('openDatabase(user, passwd, server, port, database)', 'open a database'),
    ('closeDatabase()', 'close the database'),
    ('testConnection()', 'print the open database\'s date'),
    ('loadTree(file, treeID, partitionID)', 'load a tree and its first partition from NEXUS'),
    ('appendTree(file, treeID, partitionID)', 'add a partition to a tree'),
    ('loadAllTrees()', 'reload the trees and partitions'),
    ('getTree(id)', 'a tree; getTree(id).buildTree() builds it'),
    ('exportTree(id[, filename])', 'write a tree with all its data as NEXUS'),
    ('exportStruct(id[, filename])', 'write a tree\'s taxa and structure as NEXUS'),
    ('exportPartition(treeID, partitionID[, filename])', 'write one partition as NEXUS'),
    ('tree2wal(id)', 'view a tree in 3D'),
    ('treeManager()', 'open the tree manager'),
    ('deleteTree(id, fromDB)', 'delete a tree, its partitions and its queries'),
    ('getPartition(id)', 'a partition'),
    ('deletePartition(id)', 'delete a partition and its data'),
    ('newModel()', 'create a model'),
    ('editModel(id)', 'edit a model'),
    ('getModel(id)', 'a model'),
    ('loadAllModels()', 'reload the models'),
    ('viewModel([id])', 'show a model'),
    ('modelManager()', 'open the model manager'),
    ('deleteModel(id)', 'delete a model'),
    ('newQuery(treeID)', 'create a query for a tree'),
    ('editQuery(id)', 'edit a query'),
    ('getQuery(id)', 'a query'),
    ('loadQuery(id)', 'load a query from the database'),
    ('loadAllQueries()', 'reload every query from the database'),
    ('publishQuery(id)', 'save a query to the database'),
    ('importQuery(file)', 'run a query file written by exportQuery'),
    ('exportQuery(id, file)', 'write a query as a Python file'),
    ('viewQuery([id])', 'show a query'),
    ('queryManager()', 'open the query manager'),
    ('runQuery(id, file, incSequence, runs)', 'run a query to NEXUS files'),
    ('deleteQuery(id, fromDB)', 'delete a query from memory (0) or also the database (1)'),
    ('help()', 'this list'),
    ('viewAPI()', 'open the API documentation'),
    ('about()', 'version and copyright'),
]


def _error(msg):
    CrimsonUtils.printError(msg)


def _tree(id):
    tree = ObjectHandles.getTree(id)
    if tree is None:
        _error('Invalid tree: %s' % id)
    return tree


def _query(id):
    query = ObjectHandles.getQuery(id)
    if query is None:
        _error('Invalid query: %s' % id)
    return query


def loadPython(filename):
    FileIO.loadPython(filename)


# ===== Database =========================================================

def setDBType(dbType):
    if SQL.setDBType(dbType):
        CrimsonUtils.setDBType(SQL.getDBType())
    else:
        _error('Unknown database type (use %s): %s' % (', '.join(SQL.getDBTypes()), dbType))


def openDatabase(user, passwd, server, port, database):
    Database.open(user, passwd, server, int(port), database)


def closeDatabase():
    Database.close()


def testConnection():
    Database.testConnection()


# ===== Trees ============================================================

def loadTree(filename, treeID, partitionID):
    return NexusFile.load(filename, treeID, partitionID)


def appendTree(filename, treeID, partitionID):
    return NexusFile.append(filename, treeID, partitionID)


def loadAllTrees():
    Trees.loadAll()
    Partitions.loadAll()


def getTree(id):
    return ObjectHandles.getTree(id)


def _export(treeID, filename, incSequence, onlyStruct=0, partitionID=''):
    # A query over the whole tree writes the file, so the format is the one queries write.
    tree = _tree(treeID)
    if tree is None:
        return
    try:
        query = Query(tree.getID(), tree.getID())
    except InvalidIDException:
        return
    try:
        query.setOnlyStruct(onlyStruct)
        if partitionID:
            query.addPartition(partitionID)
        Queries.run(query.getID(), filename, incSequence, 1)
    finally:
        ObjectHandles.deleteQuery(query.getID())


def exportTree(id, filename=''):
    _export(id, filename or id.upper() + '.nex', 1)


def exportStruct(id, filename=''):
    _export(id, filename or id.upper() + '.nex', 0, 1)


def exportPartition(treeID, partitionID, filename=''):
    _export(treeID, filename or partitionID.upper() + '.nex', 1, 0, partitionID)


def tree2wal(id):
    # Writes the tree as a LibSea graph (one node per species, root first, one link per edge,
    # with the spanning tree marked) and opens it in the 3D viewer.
    tree = _tree(id)
    if tree is None:
        return None
    if not tree.isBuilt():
        tree.buildTree()
    nodes = tree.getSpeciesList()
    index = IdentityHashMap()
    for i in range(nodes.size()):
        index.put(nodes.get(i), i)
    links = ['{ @source=%d; @destination=%d; }' % (index.get(s.getParent()), index.get(s))
             for s in nodes if s.getParent() is not None]
    treeLinks = ', '.join(['{ @id=%d; @value=T; }' % i for i in range(len(links))])
    text = '\n'.join([
        'Graph', '{',
        '  @name="%s";' % tree.getID(),
        '  @description="";',
        '  @numNodes=%d;' % nodes.size(),
        '  @numLinks=%d;' % len(links),
        '  @numPaths=0;',
        '  @numPathLinks=0;',
        '  @links=[ %s ];' % ', '.join(links),
        '  @paths=;',
        '  @enumerations=;',
        '  @attributeDefinitions=[',
        '    { @name=$root; @type=bool; @default=|| false ||; @nodeValues=[ { @id=0; @value=T; } ];'
        ' @linkValues=; @pathValues=; },',
        '    { @name=$tree_link; @type=bool; @default=|| false ||; @nodeValues=;'
        ' @linkValues=[ %s ]; @pathValues=; }' % treeLinks,
        '  ];',
        '  @qualifiers=[ { @type=$spanning_tree; @name=$tree; @description=; @attributes=['
        ' { @attribute=0; @alias=$root; }, { @attribute=1; @alias=$tree_link; } ]; } ];',
        '  @filters=; @selectors=; @displays=; @presentations=;',
        '  @presentationMenus=; @displayMenus=; @selectorMenus=; @filterMenus=; @attributeMenus=;',
        '}', ''])
    tmp = CrimsonUtils.getTmpDir()
    if CrimsonUtils.isEmpty(tmp):
        tmp = System.getProperty('java.io.tmpdir')
    elif not CrimsonUtils.createTmpDir():
        return None
    filename = File(tmp, tree.getID() + '.graph').getPath()
    FileIO.writeString(filename, False, text)
    GUIUtils.launchWalrus(filename)
    return filename


def treeManager():
    TreeManager.show()


def deleteTree(id, fromDB=1):
    tree = _tree(id)
    if tree is None:
        return
    treeID = tree.getID()
    for query in list(ObjectHandles.getQueryPool().values()):
        if query.getTreeID() == treeID:
            ObjectHandles.deleteQuery(query.getID())
    if fromDB:
        Database.execUpdate('DELETE FROM QUERIES WHERE tree_id = ?', treeID)
        Trees.delete(treeID)
    else:
        others = [t for t in ObjectHandles.getTreePool().values() if t.getID() != treeID]
        ObjectHandles.clearTreeLists()
        for t in others:
            ObjectHandles.addTree(t)
        for partition in tree.getPartitions():
            ObjectHandles.getPartitionPool().remove(partition.getID())


def getPartition(id):
    return ObjectHandles.getPartition(id)


def deletePartition(id):
    return Partitions.delete(id)


# ===== Models ===========================================================

def newModel():
    model = Model('')
    if Root.isVisible():
        ModelEditor(model)
    return model


def editModel(id):
    ModelEditor(ObjectHandles.getModel(id))


def getModel(id):
    return ObjectHandles.getModel(id)


def loadAllModels():
    Models.loadAll()


def viewModel(id=''):
    ModelUtils.viewModel(id)


def modelManager():
    ModelManager.show()


def deleteModel(id):
    return Models.delete(id)


# ===== Queries ==========================================================

def newQuery(treeID):
    try:
        query = Query(treeID)
    except InvalidIDException:
        return None
    if Root.isVisible():
        QueryEditor(query, '', 0, 1)
    return query


def editQuery(id):
    QueryEditor(ObjectHandles.getQuery(id), '', 0, 1)


def getQuery(id):
    return ObjectHandles.getQuery(id)


def loadQuery(id):
    # the database copy replaces the one in memory
    ObjectHandles.deleteQuery(id)
    Queries.load(id)


def loadAllQueries():
    ObjectHandles.clearQueryLists()
    Queries.load('')


def publishQuery(id):
    query = _query(id)
    if query is not None:
        Queries.publish(query)


def importQuery(filename):
    FileIO.loadPython(filename)


def exportQuery(id, filename):
    FileIO.exportQuery(id, filename, True)


def viewQuery(id=''):
    QueryUtils.viewQuery(id)


def queryManager():
    QueryManager.show()


def runQuery(id, filename, incSequence=0, runs=1):
    Queries.run(id, filename, incSequence, runs)


def deleteQuery(id, fromDB=0):
    if fromDB:
        return Queries.delete(id)
    if _query(id) is not None:
        ObjectHandles.deleteQuery(id)


# ===== Help =============================================================

def help():
    for command, text in COMMANDS:
        CrimsonUtils.printMsg('  %-52s %s' % (command, text))


def viewAPI():
    ViewHTML(URL('file:documentation/index.html'))


def about():
    for line in ABOUT:
        CrimsonUtils.printMsg(line)


if not CrimsonMain.NOX:
    Root.show()
