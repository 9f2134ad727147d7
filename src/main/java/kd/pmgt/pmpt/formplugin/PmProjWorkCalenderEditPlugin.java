/*
 * Drives a lazily loaded tree of organizations and projects that sits beside a work-calendar
 * control. Expanding an org node fetches the projects the user may see under it, then its child
 * orgs. Every built node is cached by id in a per-view map, and project ids carry a "proj" suffix so
 * they stay distinct from numeric org ids. Search collects the matching ids once per new text;
 * each repeat of the same text moves to the next match and loads any missing ancestor levels so
 * the node can be focused. Clicking the calendar checks permission and whether a calendar exists,
 * then marks the dates either directly or after a modal tip whose close callback also reschedules
 * tasks.
 */
package kd.pmgt.pmpt.formplugin;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.BillOperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.WorkCalendar;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.org.OrgViewServiceHelper;
import kd.pccs.placs.business.utils.task.TaskUtil;
import kd.pccs.placs.common.utils.ext.MetaDataUtil;
import kd.pccs.placs.formplugin.ProjWorkCalendarLoadService;
import kd.pccs.placs.formplugin.ProjWorkCalenderEditPlugin;
import kd.pmgt.pmbs.business.helper.project.ProjectF7FilterHelper;
import kd.pmgt.pmbs.common.enums.EnableEnum;
import kd.pmgt.pmbs.common.enums.StatusEnum;
import kd.pmgt.pmbs.common.utils.ProjectPermissionHelper;

import pmgt.pmpt.business.PmptTaskUtil;

public class PmProjWorkCalenderEditPlugin extends ProjWorkCalenderEditPlugin {
    /**
     * Page-cache key holding the index of the next search match to show, stored as decimal text.
     */
    private static final String SEARCH_RESULT_LIST_POSITION = "search_result_list_position";
    private static final String ENTITY_ORG_STRUCTURE = "bos_org_structure";
    /**
     * Ids matched by the last search, projects first as "<id>proj" and then org ids. Each view's
     * plug-in keeps its own; afterBindData clears it.
     */
    private List<String> searchResult = new ArrayList<>();
    /**
     * Every node built by changeMapToTreeNode, keyed by node id. Search uses lookups here to
     * decide whether more tree levels must be loaded. It is also kept per view.
     */
    private Map<String, TreeNode> treeNodeMap = new HashMap<>();
    /**
     * Used by pmMarkDateValidate to parse the first and last selected dates. It is an instance
     * field because SimpleDateFormat keeps parse state.
     */
    private final SimpleDateFormat SDF = new SimpleDateFormat("yyy-MM-dd");

    /**
     * Returns a single filter that limits project ids to those the current view lets the user see
     * under the one given org. It is returned as a list so callers can turn it straight into a
     * query filter array.
     */
    protected List<QFilter> getProjectFilters(Long orgId) {
        List<QFilter> qFilters = new ArrayList<QFilter>();

        // 根据组织过滤有权限的项目
        List<Long> orgList = new ArrayList<Long>();
        orgList.add(orgId);
        Set<Long> hasPermProjectIdList = ProjectF7FilterHelper.loadHasPermProjectList(getView(), orgList);
        qFilters.add(new QFilter("id", "in", hasPermProjectIdList));
        return qFilters;
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Clearing both caches on rebind stops search from returning nodes or matches left
        // over from an earlier load.
        treeNodeMap.clear();
        searchResult.clear();
    }

    /**
     * Lazily fills the children of an org node: first the permitted projects directly under it,
     * then its child orgs in tree view "15". A page-cache entry "nodeid<id>" marks the node as
     * loaded, so expanding it again adds nothing.
     */
    @Override
    public void queryTreeNodeChildren(TreeNodeEvent nodeEvent) {
        List<TreeNode> nodes = new ArrayList<>(10);
        Object parentNodeId = nodeEvent.getParentNodeId();
        TreeView tv = (TreeView) nodeEvent.getSource();
        // "noOrg" and "outOrg" parents are skipped outright and never load children.
        if ("noOrg".equals(parentNodeId) || "outOrg".equals(parentNodeId)) {
            return;
        }
        String nodeIdStr = nodeEvent.getNodeId().toString();
        // 如果是点击的项目节点，不进行组织树的查询
        if (nodeIdStr.contains("proj")) {
            return;
        }
        // Every other node id must be numeric; non-numeric text would throw NumberFormatException
        // here.
        long nodeId = Long.parseLong(nodeIdStr);
        String curNodeId = getPageCache().get(String.format("nodeid%s", nodeId));
        // 如果不为空，说明已经查询过的，不再查询一遍
        if (StringUtils.isNotEmpty(curNodeId)) {
            return;
        }
        // Projects are added before child orgs, so they are listed first under the node.
        List<Map<String, String>> prosOfOrg = querySubProjectOfOrg(nodeId + "");
        for (Map<String, String> map : prosOfOrg) {
            nodes.add(changeMapToTreeNode(map));
        }
        // Collects all subordinate orgs, not just direct children. Only the entries for direct
        // children are looked up in the grouping below.
        List<Long> orgs = OrgViewServiceHelper.getOVSubordinateOrgs("15", nodeId);
        DynamicObject[] permProjects = getPermProject(orgs);
        // Projects with no creating org are dropped. The map goes from creating-org id text to
        // that org's projects; for example, projects 7 and 8 created by org 42 give {"42": [7,
        // 8]}.
        Map<String, List<DynamicObject>> createOrgIdToProMap = Arrays.stream(permProjects)
                .filter(obj -> obj.getDynamicObject("pmascreateorg") != null).collect(
                        Collectors.groupingBy(obj -> obj.getDynamicObject("pmascreateorg").getString("id")));
        List<Map<String, String>> orgTreeData = getOVSubordinateOrgs(nodeId);
        for (Map<String, String> map : orgTreeData) {
            String orgId = map.get("id");
            List<DynamicObject> createOrgIdToProList = createOrgIdToProMap.get(orgId);
            if (createOrgIdToProList != null && !createOrgIdToProList.isEmpty()) {
                String isleaf = map.get("isleaf");
                // A child org that is marked as a leaf but has projects, such as org 42 above, is
                // switched to "0". changeMapToTreeNode then gives it an empty children list, so
                // the tree shows it as expandable.
                if (isleaf.equals("1")) {
                    map.put("isleaf", "0");
                }
            }
            TreeNode curNode = changeMapToTreeNode(map);
            nodes.add(curNode);
        }
        // The loaded marker is written only after all nodes are built; the guard above reads this
        // key.
        getPageCache().put(String.format("nodeid%s", nodeId),String.valueOf(nodeId));
        tv.addNodes(nodes);
        // 触发子级查询事件，展开父级树节点
        if (parentNodeId != null && !"".equals(parentNodeId)) {
            tv.focusNode(getCurTreeNode(nodeIdStr));
        }
    }


    /**
     * Returns the direct-child tree data of the org in view "15". An id of 0 returns an empty list
     * without querying.
     */
    protected List<Map<String, String>> getOVSubordinateOrgs(long orgId) {
        if (orgId==0){
            return new ArrayList<>(0);
        }
        return OrgViewServiceHelper.getOrgChildrenTreeData("15", orgId);
    }

    /**
     * 根据组织id,查询默认的授权组织下的项目节点
     */
    protected List<Map<String, String>> querySubProjectOfOrg(String orgId) {
        // orgId must be numeric text, because it is parsed to a long for the permission filter.
        List<QFilter> projectFilters = getProjectFilters(Long.parseLong(orgId));
        DynamicObjectCollection projects = QueryServiceHelper.query("bd_project", "id,name", projectFilters.toArray(new QFilter[0]));
        List<Map<String, String>> projList = new ArrayList<>(projects.size());
        for (DynamicObject project : projects) {
            Map<String, String> map = new HashMap<>();
            String id = project.get("id").toString();
            String projName = getProjectName(project);
            // The "proj" suffix keeps project ids apart from org ids in the node map. Other
            // methods split on it to get the project key back.
            map.put("id", id + "proj");
            map.put("name", projName);
            map.put("parentid", orgId);
            // Project nodes are always leaves.
            map.put("isleaf", "1");
            projList.add(map);
        }
        return projList;
    }

    /**
     * Acts only on non-empty text from the "treesearchap" box. New text, or the same text with no
     * result held (as after a rebind), reruns the query and resets the cursor to 0. The same text
     * again reuses the held result and cursor, so each Enter steps to the next match.
     */
    @Override
    public void search(SearchEnterEvent evt) {
        Search search = (Search) evt.getSource();
        String searchText = evt.getText();
        IPageCache pageCache = getPageCache();
        String searchKey = search.getKey();
        if (null != searchText && searchText.length() != 0) {
            if ("treesearchap".equals(searchKey)) {
                IFormView view = getView();
                TreeView treeView = view.getControl("orgtree");
                String oldSearchText = pageCache.get("old_tree_search_text_key");
                String searchPos;
                // For example, the first Enter with "abc" shows match 0 and stores 1; a second
                // Enter with "abc" shows match 1.
                if (oldSearchText != null && oldSearchText.equals(searchText) && !searchResult.isEmpty()) {
                    searchPos = pageCache.get(SEARCH_RESULT_LIST_POSITION);
                } else {
                    pageCache.put("old_tree_search_text_key", searchText);
                    searchResult = getProjectAndOrgByKey(searchText);
                    searchPos = "0";
                    pageCache.put(SEARCH_RESULT_LIST_POSITION, searchPos);
                }

                if (searchResult == null || searchResult.size() == 0) {
                    getView().showTipNotification(
                            ResManager.loadKDString("搜索已完成，未找到匹配项。", "PmProjWorkCalenderEditPlugin_1", "pmgt-pmpt-formplugin",
                                    new Object[0]));
                } else {
                    // A cursor left over from a longer earlier result is not used to index the
                    // list.
                    if (Integer.parseInt(searchPos) < searchResult.size()) {
                        TreeNode treeNode = searchExistsNodeFromLazyOrgTree(treeView, searchPos);
                        // The node is null when it could not be loaded into the map. The cursor
                        // still advances, so the next Enter tries the next match.
                        if (treeNode != null) {
                            treeView.showNode(treeNode.getId());
                            treeView.focusNode(treeNode);
                            expandParentNode(treeNode, treeView);
                        }
                    }
                    // With 3 matches, the cursor moves 0→1, then 1→2, and at 2 the test 2+1>=3
                    // wraps it to "0".
                    if (Integer.parseInt(searchPos) + 1 >= searchResult.size()) {
                        pageCache.put(SEARCH_RESULT_LIST_POSITION, "0");
                    } else {
                        pageCache.put(SEARCH_RESULT_LIST_POSITION, Integer.parseInt(searchPos) + 1 + "");
                    }
                }

            }
        }
    }

    /**
     * Resolves the match at the cursor to a TreeNode, loading tree levels when needed. After each
     * tree child query the node is read back from treeNodeMap. This relies on that query having
     * added nodes through queryTreeNodeChildren and changeMapToTreeNode; otherwise null is
     * returned.
     */
    protected TreeNode searchExistsNodeFromLazyOrgTree
            (TreeView treeView, String searchPos) {
        //项目或组织节点id
        String projectAndOrg = searchResult.get(Integer.parseInt(searchPos));
        //1.判断是否为项目名称按照项目查询
        if (projectAndOrg.contains("proj")) {
            // A node that is already built is returned without any query.
            TreeNode proTreeNode = treeNodeMap.get(projectAndOrg);
            if (proTreeNode != null) {
                return proTreeNode;
            }
            // For example, "1234proj" splits to "1234".
            String proId = projectAndOrg.split("proj")[0];
            DynamicObject project = BusinessDataServiceHelper.loadSingle(proId, "bd_project");
            String createOrgId = project.getString("pmascreateorg.id");
            // A project with no creating org falls through and returns null.
            if (StringUtils.isNotEmpty(createOrgId)) {
                QFilter curOrgFilter = new QFilter("org", "=", Long.parseLong(createOrgId));
                DynamicObject orgStruct = BusinessDataServiceHelper.loadSingle(ENTITY_ORG_STRUCTURE, "isleaf,org,parent,longnumber", new QFilter[]{curOrgFilter, getOrgCommFilter()});
                // A frozen or disabled creating org has no row in the view, so nothing is focused.
                if (orgStruct == null) return null;
                String parentId = orgStruct.getString("parent.id");
                TreeNode treeNode = treeNodeMap.get(createOrgId);
                //如果树中还没有项目所在组织的节点
                if (treeNode == null) {
                    //获取项目的所在组织父级，并根据组织节点展开子组织树
                    queryTreeNodeWithParent(treeView, orgStruct, parentId);
                }
                // Loads the children of the project's creating org, which include the project node
                // itself.
                treeView.queryTreeNodeChildren(parentId, orgStruct.getString("org.id"));
                return treeNodeMap.get(projectAndOrg);
            }
        }
        //2,判断是否按照组织名称来查询
        else {
            // Any match without the suffix is a numeric org id.
            QFilter curOrgFilter = new QFilter("org", "=", Long.parseLong(projectAndOrg));
            DynamicObject orgStruct = BusinessDataServiceHelper.loadSingle(ENTITY_ORG_STRUCTURE, "isleaf,org,parent,longnumber", new QFilter[]{curOrgFilter, getOrgCommFilter()});
            TreeNode treeNode = treeNodeMap.get(projectAndOrg);
            String parentId = orgStruct.getString("parent.id");
            //如果树中已存在该组织节点
            if (treeNode != null) {
                // Even for a known node its children are queried, so its projects and sub-orgs
                // exist. The page-cache guard in queryTreeNodeChildren cuts repeats short.
                treeView.queryTreeNodeChildren(parentId, orgStruct.getString("org.id"));
                return treeNode;
            }
            queryTreeNodeWithParent(treeView, orgStruct, parentId);
            treeView.queryTreeNodeChildren(parentId, orgStruct.getString("org.id"));
            return treeNodeMap.get(projectAndOrg);
        }
        return null;
    }

    /**
     * Filter for org-structure rows: checked status, enabled, tree type "15", and isfreeze either
     * "0" or null.
     */
    protected QFilter getOrgCommFilter() {
        QFilter commonFilter = new QFilter("status", QCP.equals, StatusEnum.CHECKED.getValue());
        QFilter enableFilter = new QFilter("enable", QCP.equals, EnableEnum.ENABLE.getValue());
        QFilter viewTypeFilter = new QFilter("view.treetype", QCP.equals, "15");
        QFilter freezeFilter = new QFilter("isfreeze", QCP.equals, "0");
        QFilter freezeNullFilter = new QFilter("isfreeze", QCP.is_null, null);
        // The OR of the two freeze filters is nested inside the AND chain, so a row passes with
        // either freeze value.
        commonFilter.and(enableFilter).and(viewTypeFilter).and(freezeFilter.or(freezeNullFilter));
        return commonFilter;
    }

    /**
     * Builds the ordered match list. It holds permitted, checked, enabled projects whose name
     * contains the text and whose creating org is under the user's current org, then org-structure
     * rows whose org name contains the text under that same org.
     */
    protected List<String> getProjectAndOrgByKey(String searchText) {
        List<Long> allPermOrgs = ProjectPermissionHelper.getAllPermOrgsByPermItem("15", RequestContext.get().getUserId(), getAppId(), getView().getEntityId(), "47150e89000000ac");
        DynamicObject[] allPermProject = getPermProject(allPermOrgs);
        // Primary keys of every project the user may see across all permitted orgs. These limit
        // the project query below.
        List<Object> allPermProIdList = Arrays.stream(allPermProject).map(DataEntityBase::getPkValue).collect(Collectors.toList());
        //获取当前用户下所有正常高级可用的子组织
        Long curUserOrg = RequestContext.get().getOrgId();
        List orgList = new ArrayList<>(1);
        orgList.add(curUserOrg);
        // Subordinate orgs of the user's current org in view 15. Both the org filter and the
        // project creating-org filter are limited to this list.
        List<Long> subOrgs = OrgUnitServiceHelper.getAllSubordinateOrgs(Long.parseLong("15"), orgList, true);
        //设置组织组织和项目的过滤条件
        List<QFilter> orgFilterList = new ArrayList<>(10);
        List<QFilter> proFilterList = new ArrayList<>(10);
        QFilter subOrgFilter = new QFilter("org", "in", subOrgs);
        QFilter orgFilter = new QFilter("pmascreateorg", "in", subOrgs);
        // Substring match on the project name; orgNameFilter below does the same for org names.
        QFilter nameFilter = new QFilter("name", "like", "%" + searchText + "%");
        QFilter statusFilter = new QFilter("status", QCP.equals, StatusEnum.CHECKED.getValue());
        QFilter enableFilter = new QFilter("enable", QCP.equals, EnableEnum.ENABLE.getValue());
        QFilter proIdFilter = new QFilter("id", QCP.in, allPermProIdList);
        proFilterList.add(statusFilter);
        proFilterList.add(enableFilter);
        proFilterList.add(nameFilter);
        proFilterList.add(proIdFilter);
        proFilterList.add(orgFilter);
        QFilter viewTypeFilter = new QFilter("view.treetype", QCP.equals, "15");
        QFilter freezeFilter = new QFilter("isfreeze", QCP.equals, "0");
        QFilter freezeNullFilter = new QFilter("isfreeze", QCP.is_null, null);
        freezeFilter.or(freezeNullFilter);
        QFilter orgNameFilter = new QFilter("org.name", "like", "%" + searchText + "%");
        orgFilterList.add(statusFilter);
        orgFilterList.add(enableFilter);
        orgFilterList.add(viewTypeFilter);
        orgFilterList.add(freezeFilter);
        orgFilterList.add(orgNameFilter);
        orgFilterList.add(subOrgFilter);
        DynamicObject[] orgStructs = BusinessDataServiceHelper.load(ENTITY_ORG_STRUCTURE, "isleaf,org,parent,longnumber", orgFilterList.toArray(new QFilter[orgFilterList.size()]));
        DynamicObject[] searchPros = BusinessDataServiceHelper.load("bd_project", "pmascreateorg, department", proFilterList.toArray(new QFilter[proFilterList.size()]));

        // Project keys get the "proj" suffix so they equal the ids of project tree nodes.
        List<String> projectPks = Arrays.stream(searchPros).map(DataEntityBase::getPkValue).map(pk -> pk.toString() + "proj").collect(Collectors.toList());
        List<String> orgPks = Arrays.stream(orgStructs).map(o -> o.getString("org.id")).collect(Collectors.toList());
        // Projects come before orgs, so stepping through search shows project matches first.
        List<String> projectAndOrgList = new ArrayList<>(projectPks.size() + orgPks.size());
        projectAndOrgList.addAll(projectPks);
        projectAndOrgList.addAll(orgPks);
        return projectAndOrgList;
    }

    /**
     * Makes sure the ancestors of orgStruct are loaded. If the parent node is unknown, every
     * ancestor org named in longnumber is queried and expanded from the top down. If the parent is
     * known but has no loaded children, only the parent's children are queried.
     */
    protected void queryTreeNodeWithParent(TreeView treeView, DynamicObject orgStruct, String parentId) {
        TreeNode parentTreeNode = treeNodeMap.get(parentId);
        //如果父节点为空，则查询多级节点
        if (parentTreeNode == null) {
            String longNumber = orgStruct.getString("longnumber");
            String[] numbers = longNumber.split("!");
            List<String> longNumList = new ArrayList<>(10);
            // For example, longnumber "A!B!C!D" splits into [A,B,C,D]. The loop keeps B and C,
            // skipping the first segment and the org's own number D.
            for (int i = 1; i < numbers.length - 1; i++) {
                longNumList.add(numbers[i]);
            }
            QFilter viewFilter = new QFilter("view.number", QCP.equals, "15");
            QFilter numberFilter = new QFilter("org.number", "in", longNumList);
            // Rows are sorted by longnumber, so shallower ancestors load first and each parent is
            // in the map before its children arrive.
            DynamicObject[] orgStructObjs = BusinessDataServiceHelper.load(ENTITY_ORG_STRUCTURE, "isleaf,org,parent,longnumber", new QFilter[]{viewFilter, numberFilter}, "longnumber");
            for (DynamicObject orgStructObj : orgStructObjs) {
                String orgId = orgStructObj.getString("org.id");
                TreeNode curTreeNode = treeNodeMap.get(orgId);
                // A missing node, or one with an empty or null children list, has not been filled
                // yet, so it is queried; nodes already filled are skipped.
                if (curTreeNode == null || curTreeNode.getChildren() == null || curTreeNode.getChildren().isEmpty()) {
                    String curParentId = orgStructObj.getString("parent.id");
                    treeView.queryTreeNodeChildren(curParentId, orgId);
                }
            }
        }
        //父节点不为空,则只查询父节点下一级子节点
        else if (parentTreeNode.getChildren() == null || parentTreeNode.getChildren().isEmpty()) {
            QFilter viewFilter = new QFilter("view.number", QCP.equals, "15");
            // Matches the single org id of the parent, so only that one structure row is loaded to
            // find the grandparent id.
            QFilter parentFilter = new QFilter("org", "in", Long.parseLong(parentId));
            DynamicObject orgStructObj = BusinessDataServiceHelper.loadSingle(ENTITY_ORG_STRUCTURE, "isleaf,org,parent,longnumber", new QFilter[]{viewFilter, parentFilter});
            String curParentId = orgStructObj.getString("parent.id");
            treeView.queryTreeNodeChildren(curParentId, parentId);
        }
    }

    /**
     * Turns a map with id, name, parentid and isleaf into a TreeNode and records it in
     * treeNodeMap. This recording is how search later finds loaded nodes. An empty map returns
     * null and records nothing.
     */
    protected TreeNode changeMapToTreeNode(Map<String, String> map) {
        if (map.isEmpty()) {
            return null;
        }
        TreeNode node = new TreeNode();
        node.setId(map.get("id"));
        node.setText(map.get("name"));
        node.setParentid(map.get("parentid"));
        String isleaf = map.get("isleaf");
        // A missing isleaf counts as a non-leaf.
        if (isleaf == null) {
            isleaf = "0";
        }
        if ("0".equals(isleaf)) {
            // An empty, non-null children list marks the node as expandable; leaf nodes keep null
            // children.
            node.setChildren(new ArrayList<>());
        }
        String nodeid = map.get("id");
        // Project nodes are drawn in blue.
        if (nodeid.contains("proj")) {
            node.setColor("blue");
        }
        // A later node with the same id replaces the earlier entry.
        treeNodeMap.put(map.get("id"),node);
        return node;
    }

    /**
     * Loads the permitted projects across the given orgs, with only the creating-org and
     * department fields. An empty org list returns an empty array without querying.
     */
    protected DynamicObject[] getPermProject(List<Long> orgList) {
        if (orgList.isEmpty()) {
            return new DynamicObject[0];
        }
        Set<Long> hasPermProjectIdList = ProjectF7FilterHelper.loadHasPermProjectList(getView(), orgList);
        return BusinessDataServiceHelper.load("bd_project", "pmascreateorg, department",
                new QFilter[]{new QFilter("id", "in", hasPermProjectIdList)});
    }

    /**
     * 展开父节点
     */
    protected void expandParentNode(TreeNode node, TreeView treeView) {
        // Walks up through parent ids in treeNodeMap, expanding each ancestor. It stops at the
        // first parent that is not in the map.
        TreeNode parentNode = treeNodeMap.get(node.getParentid());
        if (parentNode != null) {
            treeView.expand(parentNode.getId());
            expandParentNode(parentNode, treeView);
        }
    }

    /**
     * Finds the non-individual calendar setting for a project id ("<id>proj") or an org id. If the
     * id part is blank, qf[0] stays null and only the isindividuation filter is built. Only the id
     * field is loaded.
     */
    public static DynamicObject queryCalendar(String orgId) {
        QFilter[] qf = new QFilter[2];
        if (orgId.contains("proj")) {
            if (StringUtils.isNotBlank(orgId.split("proj")[0])) {
                qf[0] = new QFilter("project", "=", Long.valueOf(orgId.split("proj")[0]));
            }
        } else {
            if (StringUtils.isNotBlank(orgId)) {
                qf[0] = new QFilter("org", "=", Long.valueOf(orgId));
            }
        }
        qf[1] = new QFilter("isindividuation", "=", "0");

        return BusinessDataServiceHelper.loadSingle("pmpt_projworkcalendarset", "id", qf);
    }


    /**
     * Opens formId. When the orgId text is non-empty and a calendar setting exists, that record
     * opens for edit; otherwise it opens as new. params must hold "orgId"; a given close callback
     * is attached in both cases.
     */
    protected void showForm(String formId, Map<String, Object> params, CloseCallBack closeCallBack, ShowType showType) {
        BaseShowParameter param = new BaseShowParameter();
        param.getOpenStyle().setShowType(showType);
        param.setFormId(formId);
        String orgId = params.get("orgId").toString();
        if (StringUtils.isNotEmpty(orgId)) {
            DynamicObject calendar = queryCalendar(orgId);
            if (calendar != null) {
                param.setBillStatus(BillOperationStatus.EDIT);
                param.setPkId(calendar.getString("id"));
            }
            param.setCustomParams(params);
            if (closeCallBack != null) {
                param.setCloseCallBack(closeCallBack);
            }
            getView().showForm(param);
        } else {
            param.setCustomParams(params);
            if (closeCallBack != null) {
                param.setCloseCallBack(closeCallBack);
            }
            getView().showForm(param);
        }
    }

    /**
     * Handles the previous-year and next-year buttons and clicks on the work calendar, all against
     * the focused tree node; with no focused node nothing happens.
     */
    public void click(EventObject evt) {
        Control ctl = (Control) evt.getSource();
        TreeView orgtree = this.getControl("orgtree");
        Map<String, Object> node = orgtree.getTreeState().getFocusNode();
        if (node == null || node.isEmpty()) {
            return;
        }
        //获取项目或者组织的id
        String focusOrgId = node.get("id").toString();

        Object parentid = node.get("parentid");
        //即将修改日历的组织或者项目节点id
        String focusNodeIdStr = focusOrgId.split("proj")[0];
        // A grouping node such as "noOrg" is neither an org nor a project: nothing to act on.
        if (!focusNodeIdStr.matches("\\d+")) return;
        //即将修改日历的组织或者项目节点id为long长度值
        long focusNodeId = Long.parseLong(focusNodeIdStr);
        //获取所属组织
        String orgId = String.valueOf(this.getModel().getValue("dataorg"));
        //获取年份
        int year = Integer.parseInt(String.valueOf(this.getModel().getValue("year")));
        if (ctl.getKey().toLowerCase().startsWith("preyear")) {
            // A true result from the year handlers means the click is fully handled, so the method
            // stops.
            if (this.preYearClick(year)) return;
        } else if (ctl.getKey().toLowerCase().startsWith("nextyear")) {
            if (this.nextYearClick(focusOrgId, parentid, focusNodeId, orgId, year)) return;
        }

        WorkCalendar workCalendar = this.getControl("workcalendarap");
        if (workCalendar.equals(ctl)) {
            // The whole calendar year, e.g. 2024 gives 2024-01-01 to 2024-12-31.
            String dateFromCurr = year + "-01-01";
            String dateToCurr = year + "-12-31";
            boolean noCalendar = ProjWorkCalendarLoadService.queryCalendarFlag(focusOrgId, dateFromCurr, dateToCurr, this.getAppId());
            // Permission is checked first. When no calendar is set, a message asks the user to
            // set one first.
            if (!this.isHasPermOfCalendarOper(focusOrgId, parentid, focusNodeId)) {
                return;
            } else if (noCalendar) {
                this.getView().showMessage(ResManager.loadKDStringExt("请先给组织或者项目设置日历。", "PmProjWorkCalenderEditPlugin_2", "pmgt-pmpt-formplugin", new Object[0]), "", MessageTypes.Default);
                return;
            }
            // If the node already has tasks, a modal tip opens first; it returns to closedCallBack
            // with action "closesetcalendartip". Otherwise the dates are marked at once.
            boolean hasTasks = false;
            if (focusOrgId.contains("proj")) {
                hasTasks = ProjWorkCalendarLoadService.queryProjectTask(this.getAppId(), focusOrgId);
            } else {
                Set<Object> taskIdSetByOrgId = TaskUtil.getTaskIdSetByOrgId(focusOrgId, this.getAppId());
                if (!taskIdSetByOrgId.isEmpty()) {
                    hasTasks = true;
                }
            }
            if (hasTasks) {
                Map<String, Object> params = new HashMap<>();
                CloseCallBack closeCallBack = new CloseCallBack(this, "closesetcalendartip");
                FormShowParameter param = new FormShowParameter();
                param.getOpenStyle().setShowType(ShowType.Modal);
                param.setFormId(MetaDataUtil.getEntityId(this.getAppId(), "changecalendartips"));
                param.setCloseCallBack(closeCallBack);
                // Passes the current selection and date type to the tip form so they can come back
                // on close.
                params.put("dateList", workCalendar.getDateList());
                params.put("dateType", workCalendar.getDateType());
                param.setCustomParams(params);
                getView().showForm(param);
            } else {
                this.pmMarkWorkCalendar(workCalendar, getFocusOrgId());
            }
        }
    }

    /**
     * Marks the selection only when it passes validation: it records the dates in the data first,
     * then recolours them in the control. Returns whether it marked.
     */
    private boolean pmMarkWorkCalendar(WorkCalendar workCalendar, String orgId) {
        List<String> dateList = workCalendar.getDateList();
        if (!pmMarkDateValidate(dateList)) return false;
        String dateType = workCalendar.getDateType();
        // 记录选中项在data中
        this.recordMarkWorkCalendar(orgId, dateList, dateType);
        // 选中项改变相应颜色
        workCalendar.setDateTypeCallBack(dateList, dateType);
        return true;
    }

    /**
     * Returns true only when the selection is non-empty and its first and last entries both lie
     * within the model's startvaliddate to endvaliddate range. Missing valid dates show a tip and
     * return false.
     */
    private boolean pmMarkDateValidate(List<String> dateList) {
        if (dateList == null || dateList.isEmpty()) return false;
        boolean isSuccess = true;
        String startDateStr = dateList.get(0);
        try {
            Date startDate = this.SDF.parse(startDateStr);
            String endDateStr = dateList.get(dateList.size()-1);
            Date endDate = this.SDF.parse(endDateStr);
            Date startvaliddate = (Date) getModel().getValue("startvaliddate");
            Date endvaliddate = (Date) getModel().getValue("endvaliddate");
            if (startvaliddate == null || endvaliddate == null) {
                this.getView().showTipNotification(ResManager.loadKDString("无法获取当前组织工作日历的有效期间，请重新保存工作日历。", "PmProjWorkCalenderEditPlugin_3", "pmgt-pmpt-formplugin", new Object[0]));
                return false;
            }
            // For example, with valid dates 2024-01-01 to 2024-06-30, a selection from 2024-06-29
            // to 2024-07-02 ends after the range and is rejected.
            if (startvaliddate.getTime() > startDate.getTime()
                    || endvaliddate.getTime() < endDate.getTime()) {
                this.getView().showTipNotification(ResManager.loadKDString("不能标注当前组织设置的有效期间之外的日历。", "PmProjWorkCalenderEditPlugin_4", "pmgt-pmpt-formplugin", new Object[0]));
                isSuccess = false;
            }
        } catch (Exception e) {
            isSuccess = false;
        }
        return isSuccess;
    }

    /**
     * Handles the close of the tip form. When it returns data, the dates are parsed and marked,
     * and once marked, task times are shifted for the project or the org. Every callback then
     * reloads the current year, or closes the view if no calendar exists.
     */
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        String actionId = closedCallBackEvent.getActionId();
        if ("closesetcalendartip".equals(actionId) && closedCallBackEvent.getReturnData() != null) {
            String orgId = "";
            if (getFocusOrgId().contains("proj")) {
                orgId = getFocusOrgId().split("proj")[0];
            } else {
                orgId = getFocusOrgId();
            }

            WorkCalendar workCalendar = this.getControl("workcalendarap");
            ArrayList<String> dateList = new ArrayList<>();
            // Return data is read as "<priority>[\"d1\",\"d2\"]<dateType>". For example,
            // 2["2024-05-01","2024-05-02"]1 gives priority "2", two dates and date type "1".
            String priority = closedCallBackEvent.getReturnData().toString().split("\\[\"")[0];
            String datesAndType = closedCallBackEvent.getReturnData().toString().split("\\[\"")[1];
            String quotedDates = datesAndType.split("\"\\]")[0];
            // Turns "d1","d2" into d1,d2 before splitting on commas.
            String joinedDates = quotedDates.replaceAll("\",\"", ",");
            String[] dates = joinedDates.split(",");
            for (String date : dates) {
                dateList.add(date);
            }
            String dateType = datesAndType.split("\"\\]")[1];
            workCalendar.setDateList(dateList);
            workCalendar.setDateType(dateType);
            // Marking uses the focused id with its suffix, while the task update below uses the
            // stripped id. Rejected dates leave the tasks as they are.
            boolean marked = this.pmMarkWorkCalendar(workCalendar, getFocusOrgId());
            if (marked && getFocusOrgId().contains("proj")) {
                // The priority must be integer text, or parseInt throws.
                PmptTaskUtil.updateTimeWhenCalChange(orgId, Integer.parseInt(priority), this.getAppId());
            } else if (marked) {
                PmptTaskUtil.updateTimeWhenOrgCalChange(orgId, Integer.parseInt(priority), this.getAppId());
            }
        }

        // Runs for every closed callback, not only the tip. It resets to the current year and
        // falls back to an empty calendar if loading fails.
        if (isExistCalendar()) {
            int year = Calendar.getInstance().get(Calendar.YEAR);
            setCurYear(year);

            if (!loadWorkCalendar(year)) {
                loadEmptyWorkCalendar(year);
            }
        } else
            getView().close();
    }
}
