/*
 * Drives a work-calendar form built around a lazily loaded organisation tree whose nodes are
 * either organisations or projects. Project node ids are the project id followed by the suffix
 * "proj", for example "1001proj". queryTreeNodeChildren and changeMapToTreeNode build the tree on
 * demand and record each node in the view's treeNodeMap. The search path reads that map and makes
 * the tree load the ancestors of a hit before focusing it. A click on the calendar is checked for
 * permission, for an existing calendar, for tasks and for the valid period before dates are
 * marked.
 */
package kd.pmgt.pmpt.formplugin;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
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
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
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

public class ProjWorkCalenderExtEditPlugin extends ProjWorkCalenderEditPlugin {

    /**
     * Page-cache key holding the index of the next search hit to show, so repeated Enter presses
     * on the same text step through the hits.
     */
    private static final String		SEARCH_RESULT_LIST_POSITION 	= "search_result_list_position";
    private static final String		ENTITY_ORG_STRUCTURE = "bos_org_structure";

    /**
     * Ids of the current search hits, with projects first and organisations after them; search()
     * replaces the list and searchExistsNodeFromLazyOrgTree reads it by index.
     */
    private List<String> searchResult = new ArrayList<>();

    /**
     * 树节点缓存
     **/
    private Map<String, TreeNode> treeNodeMap = new HashMap<>();

    private static final Log logger = LogFactory.getLog(ProjWorkCalenderExtEditPlugin.class);

    /**
     * Parses the date strings returned by the calendar control's getDateList in markDateValidate.
     */
    private final SimpleDateFormat SDF = new SimpleDateFormat("yyy-MM-dd");

    /**
     * Reads the focused tree node before anything else and returns when no node is focused, so
     * year buttons and calendar clicks do nothing until an organisation or project is selected.
     */
    @Override
    public void click(EventObject evt) {

        // For a project node the text before "proj" is the project id ("1001proj" gives 1001); an
        // organisation id has no suffix and passes through split unchanged.
        Control ctl = (Control) evt.getSource();
        // 获取组织树选中节点
        TreeView orgtree = this.getControl("orgtree");
        Map<String, Object> node = orgtree.getTreeState().getFocusNode();
        if (node == null || node.isEmpty()){
            return ;
        }
        String focusOrgId = node.get("id").toString();
        Object parentid = node.get("parentid");
        String focusNodeIdStr = focusOrgId.split("proj")[0];
        // A grouping node such as "noOrg" is neither an organisation nor a project, so there is
        // nothing to act on.
        if (!focusNodeIdStr.matches("\\d+")) {
            return;
        }
        long focusNodeId = Long.parseLong(focusNodeIdStr);
        String orgId = String.valueOf(this.getModel().getValue("dataorg"));
        int year = Integer.parseInt(String.valueOf(this.getModel().getValue("year")));

        // 上一年
		if (ctl.getKey().toLowerCase().startsWith("preyear")) {
            // The year handlers return true when the click must end here; otherwise control falls
            // through to the calendar handling below.
            if (this.preYearClick(year)) {
                return;
            }
        } else if (ctl.getKey().toLowerCase().startsWith("nextyear")) {
            // 下一年
            if (this.nextYearClick(focusOrgId, parentid, focusNodeId, orgId, year)) {
                return;
            }
        }

        // 给日历设置标记
        WorkCalendar workCalendar = this.getControl("workcalendarap");
        // Only a click on the calendar control itself marks dates; other controls stop after the
        // year handling.
        if(workCalendar.equals(ctl)){
            String  dateFromCurr = year + "-01-01";
            String  dateToCurr   = year + "-12-31";
            // The whole selected year is passed as the range, for example 2024-01-01 to
            // 2024-12-31.
            boolean noCalendar = ProjWorkCalendarLoadService.queryCalendarFlag(focusOrgId, dateFromCurr, dateToCurr, this.getAppId());
            // The permission check runs after the calendar query, and marking is silently skipped
            // when it fails.
            if(!this.isHasPermOfCalendarOper(focusOrgId, parentid, focusNodeId)){
                return;
            }
            // When queryCalendarFlag returns true, the user is asked to set a calendar for the
            // organisation or project first, and nothing is marked.
            if(noCalendar){
                this.getView().showMessage(ResManager.loadKDStringExt("请先给组织或者项目设置日历。", "ProjWorkCalenderEditPlugin_18", "pccs-placs-formplugin", new Object[0]), "", MessageTypes.Default);
                return;
            }
            boolean hasTasks  = false;
            // A project node is checked for tasks through its suffixed id, and an organisation
            // node through the set of task ids under it; a null or empty set counts as no tasks.
            if(focusOrgId.contains("proj")){
                hasTasks = ProjWorkCalendarLoadService.queryProjectTask(this.getAppId(), focusOrgId);
            }else {
                Set<Object> taskIdSetByOrgId = TaskUtil.getTaskIdSetByOrgId(focusOrgId, this.getAppId());
                if(taskIdSetByOrgId != null && taskIdSetByOrgId.size() > 0){
                    hasTasks = true;
                }
            }

            // When tasks exist, the dates are not marked here; a modal tips form opens with the
            // selected dates and date type, and its close is routed back under the callback key
            // "closesetcalendartip".
            if (hasTasks) {
                Map<String, Object> params = new HashMap<>();
                CloseCallBack closeCallBack = new CloseCallBack(this,"closesetcalendartip");
                FormShowParameter param = new FormShowParameter();
                param.getOpenStyle().setShowType(ShowType.Modal);
                param.setFormId(MetaDataUtil.getEntityId(this.getAppId(), "changecalendartips"));
                param.setCloseCallBack(closeCallBack);
                params.put("dateList",workCalendar.getDateList());
                params.put("dateType",workCalendar.getDateType());
                param.setCustomParams(params);
                this.getView().showForm(param);
            }else{
                // With no tasks affected, the dates are marked at once for the focused
                // organisation.
                this.markWorkCalendar(workCalendar, this.getFocusOrgId());
            }
        }
    }

    /**
     * 记录工作日历标记
     *
     * @param workCalendar
     * @param orgId
     */
    protected void markWorkCalendar(WorkCalendar workCalendar, String orgId) {

        // Marks are saved and shown only after the dates pass the validity check, so nothing is
        // stored for an empty or out-of-period selection.
        List<String> dateList = workCalendar.getDateList();
        if (!this.markDateValidate(dateList)) {
            return;
        }

        String dateType = workCalendar.getDateType();
        // The mark is saved first and then echoed back to the calendar control with the same list
        // and type.
        this.recordMarkWorkCalendar(orgId, dateList, dateType);
        workCalendar.setDateTypeCallBack(dateList, dateType);
    }

    /**
     * 进行标记与设置日历的中的日期范围校验
     *
     * @param dateList
     * @return
     */
    protected boolean markDateValidate(List<String> dateList) {

        // A null or empty selection returns false without any message.
        if(dateList == null || dateList.size() == 0){
            return false;
        }

        boolean isSuccess = true;
        try {
            // 获取当前日期的有效期限
            String startDateStr = dateList.get(0);
            // Only the first and last entries are parsed, so the list is treated as running from
            // its earliest date to its latest.
            Date startDate = SDF.parse(startDateStr);
            String endDateStr = dateList.get(dateList.size() - 1);
            Date endDate = SDF.parse(endDateStr);
            Date startvaliddate = (Date) this.getModel().getValue("startvaliddate");
            Date endvaliddate = (Date) this.getModel().getValue("endvaliddate");
            // Missing validity dates on the model block marking and ask the user to save the
            // calendar again.
            if (startvaliddate == null || endvaliddate == null) {
                this.getView()
                        .showTipNotification(ResManager.loadKDString("无法获取当前组织工作日历的有效期间，请重新保存工作日历。",
                                "ProjWorkCalenderEditPlugin_25", "pccs-placs-formplugin"));
                return false;
            }
            // Rejects a selection that starts before the valid period or ends after it; with
            // validity 2024-01-01 to 2024-06-30, the range 2024-06-29 to 2024-07-02 is rejected
            // because its end is after the end date.
            boolean outOfPeriod = startvaliddate.getTime() > startDate.getTime() || endvaliddate.getTime() < endDate.getTime();
            if (outOfPeriod) {
                this.getView()
                        .showTipNotification(ResManager.loadKDString("不能标注当前组织设置的有效期间之外的日历。",
                                "ProjWorkCalenderEditPlugin_21", "pccs-placs-formplugin"));
                isSuccess = false;
            }
        } catch (Exception e) {
            logger.error("日期校验发生异常", e);
            isSuccess = false;
        }
        return isSuccess;
    }

    /**
     * Builds a single id-in filter that holds only the projects the current user may see under the
     * given organisation.
     */
    protected List<QFilter> getProjectFilters(Long orgId) {
        List<QFilter> qFilters = new ArrayList<>();

        // 加载有权限的项目
        List<Long> orgList = new ArrayList<>();
        orgList.add(orgId);
        Set<Long> hasPermProjectIdList = ProjectF7FilterHelper.loadHasPermProjectList(getView(), orgList);
        qFilters.add(new QFilter("id", "in", hasPermProjectIdList));
        return qFilters;
    }

    /**
     * Runs after the parent binds data and then empties the node map and the search hits, so a
     * rebind starts with a fresh tree cache.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        treeNodeMap.clear();
        searchResult.clear();
    }

    /**
     * Loads one tree level on expansion. Project children come first, followed by the child
     * organisations from tree type "15". Each node added is registered in treeNodeMap through
     * changeMapToTreeNode.
     */
    @Override
    public void queryTreeNodeChildren(TreeNodeEvent nodeEvent) {
        List<TreeNode> nodes = new ArrayList<>(10);
        Object parentNodeId = nodeEvent.getParentNodeId();
        TreeView tv = (TreeView) nodeEvent.getSource();
        // The "noOrg" and "outOrg" parents have no children to load here.
        if ("noOrg".equals(parentNodeId) || "outOrg".equals(parentNodeId)) {
            return;
        }
        String nodeIdStr = nodeEvent.getNodeId().toString();
        // Project nodes are always leaves, so expanding one loads nothing.
        if (nodeIdStr.contains("proj")) {
            return;
        }
        long nodeId = Long.parseLong(nodeIdStr);
        // The page cache key "nodeid<id>" marks a level that is already loaded, which stops the
        // same children from being added twice when the node is expanded again or a load is
        // requested again.
        String curNodeId = this.getPageCache().get(String.format("nodeid%s", nodeId));
        if (StringUtils.isNotEmpty(curNodeId)) {
            return;
        }

        // Projects directly under this organisation become leaf children.
        List<Map<String, String>> prosOfOrg = querySubProjectOfOrg(nodeId + "");
        for (Map<String, String> map : prosOfOrg) {
            TreeNode curNode = this.changeMapToTreeNode(map);
            nodes.add(curNode);
        }

        // Permitted projects under all subordinate organisations are grouped by the id of their
        // creating organisation, which decides whether a child organisation should be expandable.
        List<Long> orgs = OrgViewServiceHelper.getOVSubordinateOrgs("15", nodeId);
        // 加载有权限的项目
        DynamicObject[] permProjects = getPermProject(orgs);
        Map<String, List<DynamicObject>> createOrgIdToProMap = Arrays.stream(permProjects).filter(
                        obj -> obj.getDynamicObject("pmascreateorg") != null)
                .collect(Collectors.groupingBy(obj -> obj.getDynamicObject("pmascreateorg").getString("id")));
        // A child organisation that the org view marks as a leaf ("1") is switched to "0" when
        // permitted projects were created in it, so the user can expand it to reach those
        // projects.
        List<Map<String, String>> orgTreeData = getOVSubordinateOrgs(nodeId);
        for (Map<String, String> map : orgTreeData) {
            String orgId = map.get("id");
            List<DynamicObject> createOrgIdToProList = createOrgIdToProMap.get(orgId);
            // 组织下有有权限的项目时，叶子组织也需要可以展开
            if (createOrgIdToProList != null && !createOrgIdToProList.isEmpty()) {
                String isleaf = map.get("isleaf");
                if (isleaf.equals("1")) map.put("isleaf", "0");
            }
            TreeNode curNode = changeMapToTreeNode(map);
            nodes.add(curNode);
        }

        // The level is recorded as loaded only after both projects and organisations have been
        // built.
        this.getPageCache().put(String.format("nodeid%s", nodeId), String.valueOf(nodeId));
        tv.addNodes(nodes);
        // The expanded node is refocused only when the event carries a non-empty parent id.
        if (parentNodeId != null && !"".equals(parentNodeId)) {
            tv.focusNode(this.getCurTreeNode(nodeIdStr));
        }
    }

    /**
     * 获取当前组织的子组织
     *
     * @param orgId
     * @return
     */
    protected List<Map<String, String>> getOVSubordinateOrgs(long orgId) {
        // Id 0 returns an empty list without calling the org view service.
        if (orgId == 0L) {
            return new ArrayList<>(0);
        }
        return OrgViewServiceHelper.getOrgChildrenTreeData("15", orgId);
    }

    /**
     * 查询当前组织下的子项目
     *
     * @param orgId 组织id
     * @return 项目节点数据列表
     */
    protected List<Map<String, String>> querySubProjectOfOrg(String orgId) {

        // Queries only the projects that pass the permission filter for this organisation and
        // turns each one into a leaf node map; project 1001 under organisation 200 becomes id
        // "1001proj", parentid "200", isleaf "1".
        List<QFilter> projectFilters = this.getProjectFilters(Long.parseLong(orgId));
        DynamicObjectCollection projects = QueryServiceHelper
                .query("bd_project", "id,name", projectFilters.toArray(new QFilter[0]));

        List<Map<String, String>> projList = new ArrayList<>(projects.size());
        for (DynamicObject project : projects) {
            Map<String, String> map = new HashMap<>();
            String id = project.get("id").toString();
            String projName = this.getProjectName(project);
            map.put("id", id + "proj");
            map.put("name", projName);
            map.put("parentid", orgId);
            map.put("isleaf", "1");
            projList.add(map);
        }
        return projList;
    }

    /**
     * 组织查找
     *
     * @param evt 输入对象
     */
    public void search(SearchEnterEvent evt) {
        // Handles the Enter key of the tree search box. The first Enter with new text runs the
        // query and shows hit 0. Each further Enter with the same text shows the next hit and
        // wraps to the start after the last one.
        Search search = (Search) evt.getSource();
        String searchText = evt.getText();
        IPageCache pageCache = this.getPageCache();
        String searchKey = search.getKey();

        // Empty or null text ends the search without a message.
        if (null == searchText || searchText.length() == 0) {
            return;
        }
        if ("treesearchap".equals(searchKey)) {

			IFormView view = this.getView();
			TreeView treeView = view.getControl("orgtree");
			String searchPos;
			String oldSearchText = pageCache.get("old_tree_search_text_key");
            // With the same text as before and hits held, the stored position is reused and no new
            // query runs; hits emptied by a rebind are queried again.
            if (oldSearchText != null && oldSearchText.equals(searchText) && !searchResult.isEmpty()) {
                searchPos = pageCache.get(SEARCH_RESULT_LIST_POSITION);
            } else {

				// New text is stored, the hits are reloaded and the position is reset to 0.
				pageCache.put("old_tree_search_text_key", searchText);
				searchResult = getProjectAndOrgByKey(searchText);
				searchPos = "0";
				pageCache.put(SEARCH_RESULT_LIST_POSITION, searchPos);
            }
            if (searchResult == null || searchResult.size() == 0) {
                this.getView()
                        .showTipNotification(ResManager.loadKDString("搜索已完成，未找到匹配项。",
                                "PmProjWorkCalenderEditPlugin_1", "pmgt-pmpt-formplugin"));
                return;
            }

            // The position is checked against the list size before use, because the list may have
            // changed since the position was stored.
            if (Integer.parseInt(searchPos) < searchResult.size()) {
				TreeNode treeNode = searchExistsNodeFromLazyOrgTree(treeView, searchPos);
                if (treeNode != null) {
                    treeView.showNode(treeNode.getId());
                    treeView.focusNode(treeNode);
					expandParentNode(treeNode,treeView);
                }
			}
			// With 3 hits, the positions run 0, 1, 2 and then go back to 0, because 2 + 1 >= 3
			// resets the stored position.
			if (Integer.parseInt(searchPos) + 1 >= searchResult.size()) {
				pageCache.put(SEARCH_RESULT_LIST_POSITION, "0");
			} else {
				pageCache.put(SEARCH_RESULT_LIST_POSITION, (Integer.parseInt(searchPos) + 1) + "");
			}
		}
	}

	/**
	 * Returns the tree node for the hit at searchPos and loads the missing levels of the lazy tree
	 * first, because a hit can lie under organisations that have never been expanded.
	 */
	protected TreeNode searchExistsNodeFromLazyOrgTree(TreeView treeView, String searchPos) {
		String projectAndOrg = searchResult.get(Integer.parseInt(searchPos));
		// A project hit is served from treeNodeMap when its node was built already.
		if (projectAndOrg.contains("proj")) {
			TreeNode proTreeNode = treeNodeMap.get(projectAndOrg);
			if (proTreeNode != null) {
				return proTreeNode;
			}
			// Otherwise the project is loaded to find its creating organisation, since project
			// nodes only appear under that organisation.
			String proId = projectAndOrg.split("proj")[0];
			DynamicObject project = BusinessDataServiceHelper.loadSingle(proId, "bd_project");
			// 获取所属组织
			String createOrgId = project.getString("pmascreateorg.id");
			// A project without a creating organisation returns null, so nothing is focused.
			if (StringUtils.isNotEmpty(createOrgId)) {
				QFilter curOrgFilter = new QFilter("org", "=", Long.parseLong(createOrgId));
				DynamicObject orgStruct = BusinessDataServiceHelper.loadSingle(ENTITY_ORG_STRUCTURE,
                        "isleaf,org,parent,longnumber", new QFilter[]{curOrgFilter,getOrgCommFilter()});
				// A frozen or disabled creating organisation has no row in the view, so nothing is
				// focused.
				if (orgStruct == null) {
					return null;
				}
				String parentId = orgStruct.getString("parent.id");
                // The ancestors are loaded only when the creating organisation has no node yet;
                // after that the organisation's own children are requested, which should create
                // the project node.
                TreeNode treeNode = treeNodeMap.get(createOrgId);
                if (treeNode == null){
                    this.queryTreeNodeWithParent(treeView, orgStruct, parentId);
                }
				// The lookup below depends on this load registering the project node in
				// treeNodeMap; when it does not, null is returned.
				treeView.queryTreeNodeChildren(parentId, orgStruct.getString("org.id"));
				return treeNodeMap.get(projectAndOrg);
			}
			return null;
		} else {
			// An organisation hit is found through its org-structure row in the filtered tree
			// view, which provides the parent id that the loads below need.
			QFilter curOrgFilter = new QFilter("org", "=", Long.parseLong(projectAndOrg));
			DynamicObject orgStruct = BusinessDataServiceHelper.loadSingle(ENTITY_ORG_STRUCTURE,
                    "isleaf,org,parent,longnumber", new QFilter[] { curOrgFilter,getOrgCommFilter()});
			TreeNode treeNode = treeNodeMap.get(projectAndOrg);
			String parentId = orgStruct.getString("parent.id");
            // Even when the node is cached, its children are still requested; the nodeid
            // page-cache check in queryTreeNodeChildren makes this return early for a level that
            // is already loaded.
            if (treeNode != null) {
                treeView.queryTreeNodeChildren(parentId, orgStruct.getString("org.id"));
                return treeNode;
            }

            // The ancestors are loaded from the top down first, so that the request for this
            // organisation's own children finds its parent in the tree.
            this.queryTreeNodeWithParent(treeView, orgStruct, parentId);
            treeView.queryTreeNodeChildren(parentId, orgStruct.getString("org.id"));
            return treeNodeMap.get(projectAndOrg);
        }
    }

    /**
     * Keeps org-structure rows that are checked, enabled, in tree type "15" and not frozen, where
     * a null isfreeze counts as not frozen.
     */
    protected QFilter getOrgCommFilter() {
        QFilter commonFilter = new QFilter("status", "=", StatusEnum.CHECKED.getValue());
        QFilter enableFilter = new QFilter("enable", "=", EnableEnum.ENABLE.getValue());
        QFilter viewTypeFilter = new QFilter("view.treetype","=", "15");
        QFilter freezeFilter = new QFilter("isfreeze","=","0");
        QFilter freezeNullFilter = new QFilter("isfreeze","is null",null);
        commonFilter.and(enableFilter).and(viewTypeFilter).and(freezeFilter.or(freezeNullFilter));
        return commonFilter;
    }

    /**
     * Collects the search hits for the text. Projects come first, each with the "proj" suffix,
     * followed by organisation ids; this order is the order in which search() steps through them.
     */
    protected List<String> getProjectAndOrgByKey(String searchText) {
        List<Long> allPermOrgs = ProjectPermissionHelper.getAllPermOrgsByPermItem("15",
                        RequestContext.get().getUserId(), getAppId(), getView().getEntityId(),
                "47150e89000000ac");
        DynamicObject[] allPermProject = getPermProject(allPermOrgs);
        List<Object> allPermProIdList = Arrays.stream(allPermProject).map(DataEntityBase::getPkValue).collect(Collectors.toList());
        Long curUserOrg = RequestContext.get().getOrgId();
        List orgList = new ArrayList<>(1);
        orgList.add(curUserOrg);
        // Restricts both project and organisation hits to the current user's organisation and its
        // subordinates in tree type "15".
        List<Long> subOrgs = OrgUnitServiceHelper.getAllSubordinateOrgs(Long.parseLong("15"), orgList, true);
        List<QFilter> orgFilterList = new ArrayList<>(10);
        List<QFilter> proFilterList = new ArrayList<>(10);
        QFilter subOrgFilter = new QFilter("org", "in", subOrgs);
        // Project hits must also be checked, enabled, match the name, be among the permitted
        // projects and be created in one of those subordinate organisations.
        QFilter orgFilter = new QFilter("pmascreateorg", "in", subOrgs);

        // 根据字符串搜索项目
        QFilter nameFilter = new QFilter("name", "like", "%" + searchText + "%");
        QFilter statusFilter = new QFilter("status", "=", StatusEnum.CHECKED.getValue());
        QFilter enableFilter = new QFilter("enable", "=", EnableEnum.ENABLE.getValue());
        QFilter proIdFilter = new QFilter("id", "in", allPermProIdList);

        proFilterList.add(statusFilter);
        proFilterList.add(enableFilter);
        proFilterList.add(nameFilter);
        proFilterList.add(proIdFilter);
        proFilterList.add(orgFilter);

        // 根据字符串搜索组织
        QFilter viewTypeFilter = new QFilter("view.treetype","=","15");
        QFilter freezeFilter = new QFilter("isfreeze","=","0");
        QFilter freezeNullFilter = new QFilter("isfreeze","is null",null);
        freezeFilter.or(freezeNullFilter);
        QFilter orgNameFilter = new QFilter("org.name", "like", "%" + searchText + "%");
        orgFilterList.add(statusFilter);
        orgFilterList.add(enableFilter);
        orgFilterList.add(viewTypeFilter);
        orgFilterList.add(freezeFilter);
        orgFilterList.add(orgNameFilter);
        orgFilterList.add(subOrgFilter);

        DynamicObject[] orgStructs = BusinessDataServiceHelper.load(ENTITY_ORG_STRUCTURE,
                "isleaf,org,parent,longnumber", orgFilterList.toArray(new QFilter[orgFilterList.size()]));
        DynamicObject[] searchPros = BusinessDataServiceHelper.load("bd_project",
                "pmascreateorg, department", proFilterList.toArray(new QFilter[proFilterList.size()]));
        // Project ids get the same "proj" suffix as tree node ids, so a hit can be looked up
        // directly in treeNodeMap.
        List<String> projectPks = Arrays.stream(searchPros).map(DataEntityBase::getPkValue).map(pk -> pk.toString() + "proj").collect(Collectors.toList());
        List<String> orgPks = Arrays.stream(orgStructs).map(o -> o.getString("org.id")).collect(Collectors.toList());

        List<String> projectAndOrgList = new ArrayList<>(projectPks.size() + orgPks.size());
        projectAndOrgList.addAll(projectPks);
        projectAndOrgList.addAll(orgPks);
        return projectAndOrgList;
    }

	/**
	 * Makes sure the parent of an organisation is loaded in the tree so that the organisation
	 * itself can be shown.
	 */
	protected void queryTreeNodeWithParent(TreeView treeView, DynamicObject orgStruct, String parentId) {
        TreeNode parentTreeNode = treeNodeMap.get(parentId);
        if (parentTreeNode == null){
            // When the parent is not cached, the longnumber is split on "!" and the first and last
            // segments are dropped; "A!B!C!D" yields B and C, the ancestors between the first
            // segment and the organisation itself.
            String longNumber = orgStruct.getString("longnumber");
            String[] numbers = longNumber.split("!");
            List<String> longNumList = new ArrayList<>(10);
            for(int i = 1 ; i < numbers.length - 1  ; i ++){
                longNumList.add(numbers[i]);
            }
            QFilter viewFilter = new QFilter("view.number", "=", "15");
            QFilter numberFilter = new QFilter("org.number", "in", longNumList);
            DynamicObject[] orgStructObjs = BusinessDataServiceHelper
                    .load(ENTITY_ORG_STRUCTURE, "isleaf,org,parent,longnumber",
                            new QFilter[] { viewFilter, numberFilter }, "longnumber");
            // The rows are sorted by longnumber, so the loads go from the top down, and each level
            // exists before its children are requested.
            for (DynamicObject orgStructObj : orgStructObjs) {
                String orgId = orgStructObj.getString("org.id");
                TreeNode curTreeNode = treeNodeMap.get(orgId);
                // A node that is missing, or whose child list is still empty, has its children
                // requested; changeMapToTreeNode gives expandable nodes an empty list, and that is
                // what marks them as not loaded yet.
                if (curTreeNode == null || curTreeNode.getChildren() == null
                    || curTreeNode.getChildren().isEmpty()) {
                    String curParentId = orgStructObj.getString("parent.id");
                    treeView.queryTreeNodeChildren(curParentId, orgId);

                }
            }
        } else if(parentTreeNode.getChildren() == null || parentTreeNode.getChildren().isEmpty()){
            // A parent that is cached but not yet loaded has only its own level requested, which
            // needs the parent's parent id taken from its org-structure row.
            QFilter viewFilter = new QFilter("view.number", "=", "15");
            QFilter parentFilter = new QFilter("org", "in", Long.parseLong(parentId));
            DynamicObject orgStructObj = BusinessDataServiceHelper.loadSingle(ENTITY_ORG_STRUCTURE,
                    "isleaf,org,parent,longnumber",
                    new QFilter[] { viewFilter, parentFilter });
            String curParentId = orgStructObj.getString("parent.id");
            treeView.queryTreeNodeChildren(curParentId, parentId);
        }
    }

    /**
     * Converts a node map into a TreeNode and registers it in treeNodeMap under its id, replacing
     * any earlier node with the same id; an empty map returns null.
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
        // A missing isleaf is treated as "0", so such a node is expandable.
        if (isleaf == null) {
            isleaf = "0";
        }
        // Expandable nodes get an empty child list, which queryTreeNodeWithParent later reads as
        // "children not yet loaded".
        if ("0".equals(isleaf)) {
            node.setChildren(new ArrayList<>());
        }
        String nodeid = map.get("id");
        // Project nodes, found by the "proj" suffix in their id, are drawn in blue so they stand
        // apart from organisations.
        if (nodeid.contains("proj")) {
            node.setColor("blue");
        }

        treeNodeMap.put(map.get("id"), node);
        return node;
    }

    /**
     * An empty organisation list returns an empty array without running a query; otherwise the
     * permitted projects are loaded with their creating organisation and department.
     */
    protected DynamicObject[] getPermProject(List<Long> orgList) {
        if (orgList.isEmpty()) {
            return new DynamicObject[0];
        }
        Set<Long> hasPermProjectIdList = ProjectF7FilterHelper.loadHasPermProjectList(getView(), orgList);
        return BusinessDataServiceHelper.load("bd_project",
                "pmascreateorg, department",
                new QFilter[] { new QFilter("id", "in", hasPermProjectIdList) });
    }

	/**
	 * Expands each ancestor of the node, walking up through parent ids in treeNodeMap until it
	 * reaches a parent that is not cached.
	 */
	protected void expandParentNode(TreeNode node, TreeView treeView) {
		TreeNode parentNode = treeNodeMap.get(node.getParentid());
		if (parentNode != null) {
			treeView.expand(parentNode.getId());
			expandParentNode(parentNode,treeView);
		}
	}

    /**
     * Finds the shared calendar setting (isindividuation "0") for a project id such as "1001proj"
     * or for a plain organisation id, and returns null when there is no match.
     */
    public static DynamicObject queryCalendar(String orgId) {
        QFilter[] qf = new QFilter[2];
        // The text before "proj" is the project id, so "1001proj" filters on project 1001.
        if (orgId.contains("proj")) {
            if (StringUtils.isNotBlank(orgId.split("proj")[0])) {
                qf[0] = new QFilter("project", "=", Long.valueOf(orgId.split("proj")[0]));
            }
        } else if (StringUtils.isNotBlank(orgId)) {
            qf[0] = new QFilter("org", "=", Long.valueOf(orgId));
        }
        qf[1] = new QFilter("isindividuation", "=", "0");
        return BusinessDataServiceHelper.loadSingle("pmpt_projworkcalendarset", "id", qf);
    }

    /**
     * Opens the form with the given parameters. params must contain "orgId"; when that id has a
     * calendar, the form opens in edit mode on that record, and otherwise it opens without a
     * record id.
     */
    protected void showForm(String formId, Map<String,Object> params, CloseCallBack closeCallBack, ShowType showType){
		BaseShowParameter param = new BaseShowParameter();
		param.getOpenStyle().setShowType(showType);
		param.setFormId(formId);
        String orgId = params.get("orgId").toString();
        if (StringUtils.isNotEmpty(orgId)){
            // The calendar lookup runs only for a non-empty orgId.
            DynamicObject calendar = queryCalendar(orgId);
            if (calendar != null){
                param.setBillStatus(BillOperationStatus.EDIT);
                param.setPkId(calendar.getString("id"));
            }
            param.setCustomParams(params);
            if(closeCallBack != null)
                param.setCloseCallBack(closeCallBack);
            this.getView().showForm(param);
        }else{
            param.setCustomParams(params);
            if(closeCallBack != null)
                param.setCloseCallBack(closeCallBack);
            this.getView().showForm(param);
        }
    }
}
