/*
 * Drives ContentBean through its deployed lookup and checks its rules: uid and app key conflicts
 * on create, path and depth derivation on create, update and delete, sibling weight shifting, and
 * the count, list and search queries. Each test works in its own app key, because one container
 * serves the whole test JVM. The one exception is contents7, and there the search test's criteria
 * never match the root, a and b that the path test stores. Contents are built unsaved with
 * content() and placed through child() or a parent. They are then re-read by id, because the bean
 * changes stored siblings and descendants that the caller's copies don't see.
 */
package com.elvabex.dali.core;

import com.elvabex.dali.core.ejb.ContentBean;
import com.elvabex.dali.core.ejb.DaliCoreException;
import com.elvabex.dali.core.ejb.UserBean;
import com.elvabex.dali.core.entity.Content;
import com.elvabex.dali.core.entity.Field;
import com.elvabex.dali.core.entity.Group;
import com.elvabex.dali.core.entity.User;
import com.elvabex.dali.core.entity.search.SearchParamsBuilder;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

public class ContentBeanTest {

    private final ContentBean contents = Deployment.bean(ContentBean.class);
    private final Fixtures fixtures = Deployment.bean(Fixtures.class);

    /**
     * Builds an unsaved content; GroupBeanTest and PlugInTest reuse it, so its signature is
     * shared.
     */
    static Content content(String appKey, String title, Integer type, Content parent) {
        Content content = new Content();
        content.setAppKey(appKey);
        content.setTitle(title);
        content.setType(type);
        content.setParent(parent);
        return content;
    }

    /** Creates a content and places it under its parent through update, as the bean derives paths. */
    private Content child(String appKey, String title, Content parent) throws DaliCoreException {
        // The child is always type 1, which the type queries in queriesByTypeParentAuthorAndGroup
        // rely on: its three children count, and the type-2 root does not.
        Content content = contents.create(content(appKey, title, 1, null));
        content.setParent(parent);
        return contents.update(content);
    }

    /**
     * Compares titles in order, so the expected titles must be listed in the order the query
     * returns them.
     */
    private static void assertTitles(List<Content> found, String... titles) {
        String[] actual = new String[found.size()];
        for (int i = 0; i < actual.length; i++) {
            actual[i] = found.get(i).getTitle();
        }
        assertEquals(Arrays.asList(titles), Arrays.asList(actual));
    }

    @Test
    public void createGetUpdateAndDelete() throws Exception {
        Content content = content("contents1", "first", 1, null);
        content.setUid("c1");
        content.getTags().add("news");
        // create returns the stored content, whose id the later lookups use.
        content = contents.create(content);
        // The uid lookup is scoped by app key, so "c1" is found under contents1.
        assertEquals(content.getId(), contents.getByUid("contents1", "c1").getId());
        content.setTitle("changed");
        contents.update(content);
        assertEquals("changed", contents.getById(content.getId()).getTitle());
        contents.delete(content.getId());
        // After delete, getById returns null rather than throwing.
        assertNull(contents.getById(content.getId()));
    }

    @Test
    public void createRefusesTakenUidsAndOtherAppKeys() throws Exception {
        Content content = content("contents2", "a", 1, null);
        content.setUid("taken");
        // The first create with uid "taken" succeeds; the second, in the same app key, must fail
        // with UUID_CONFLICT.
        contents.create(content);
        content = content("contents2", "b", 1, null);
        content.setUid("taken");
        try {
            contents.create(content);
            fail();
        } catch (DaliCoreException ex) {
            assertEquals(DaliCoreException.UUID_CONFLICT, ex.getType());
        }
        // The author, group and parent below all belong to app key elsewhere; each of the three
        // contents references exactly one of them, and each create must fail with APPKEY_CONFLICT.
        User stranger = Deployment.bean(UserBean.class).create(UserBeanTest.user("elsewhere", null, "S", null, null, 1));
        Group group = fixtures.group("elsewhere", "g", null, null);
        Content parent = contents.create(content("elsewhere", "p", 1, null));
        Content[] conflicts = {content("contents2", "c", 1, null), content("contents2", "d", 1, null),
            content("contents2", "e", 1, parent)};
        conflicts[0].setAuthor(stranger);
        conflicts[1].setGroup(group);
        for (Content conflict : conflicts) {
            try {
                contents.create(conflict);
                fail();
            } catch (DaliCoreException ex) {
                assertEquals(DaliCoreException.APPKEY_CONFLICT, ex.getType());
            }
        }
    }

    @Test
    public void moveRecomputesPathsOfTheSubtree() throws Exception {
        // Paths list the ancestor ids between slashes: root keeps "", a gets "/root/", and b gets
        // "/root/a/" with depth 2.
        Content root = contents.create(content("contents3", "root", 1, null));
        Content a = child("contents3", "a", root);
        Content b = child("contents3", "b", a);
        assertEquals("/" + root.getId() + "/", a.getPath());
        assertEquals("/" + root.getId() + "/" + a.getId() + "/", b.getPath());
        assertEquals(2, b.getDepth());

        Content other = contents.create(content("contents3", "other", 1, null));
        Content otherChild = child("contents3", "oc", other);
        a = contents.getById(a.getId());
        // Moving a under otherChild must carry b along: b's path becomes "/other/oc/a/" and its
        // depth rises from 2 to 3.
        a.setParent(otherChild);
        contents.update(a);
        Content movedB = contents.getById(b.getId());
        assertEquals("/" + other.getId() + "/" + otherChild.getId() + "/" + a.getId() + "/", movedB.getPath());
        assertEquals(3, movedB.getDepth());
    }

    @Test
    public void createUnderAParentDerivesPathAndDepth() throws Exception {
        Content root = contents.create(content("contents7", "root", 1, null));
        // Unlike child(), the parent is given at create time, which shows that create derives path
        // and depth as well.
        Content a = contents.create(content("contents7", "a", 1, root));
        Content b = contents.create(content("contents7", "b", 1, a));
        assertEquals("/" + root.getId() + "/" + a.getId() + "/", b.getPath());
        assertEquals(2, b.getDepth());
        // The -1 depth argument counts every descendant, a and b, so 2; with 1 only direct
        // children would count, as the queries test shows.
        assertEquals(Long.valueOf(2), contents.countByParent("contents7", root, null, -1));
    }

    @Test
    public void deleteCascadesOrLeavesChildrenAsRoots() throws Exception {
        Content root = contents.create(content("contents4", "root", 1, null));
        Content a = child("contents4", "a", root);
        Content b = child("contents4", "b", a);
        // false keeps the children: a becomes a root with path "" and depth 0, and b's path is
        // recomputed from "/root/a/" to "/a/".
        contents.delete(root.getId(), false);
        Content orphan = contents.getById(a.getId());
        assertNull(orphan.getParent());
        assertEquals("", orphan.getPath());
        assertEquals(0, orphan.getDepth());
        assertEquals("/" + a.getId() + "/", contents.getById(b.getId()).getPath());
        // true deletes the subtree, so b goes with a.
        contents.delete(a.getId(), true);
        assertNull(contents.getById(b.getId()));
    }

    @Test
    public void positionsShiftSiblings() throws Exception {
        Content parent = contents.create(content("contents5", "parent", 1, null));
        Content[] roots = new Content[4];
        Content[] children = new Content[3];
        for (int i = 0; i < roots.length; i++) {
            roots[i] = content("contents5", "r" + i, 1, null);
            roots[i].setWeight(i + 1);
            roots[i] = contents.create(roots[i]);
        }
        for (int i = 0; i < children.length; i++) {
            children[i] = content("contents5", "c" + i, 1, parent);
            children[i].setWeight(i + 1);
            children[i] = contents.create(children[i]);
        }
        // Weights start at 1 to 4. Moving r0 from 1 to 3 shifts r1 and r2 up one place, giving 3,
        // 1, 2, 4.
        contents.updatePosition(roots[0].getId(), 3);
        assertEquals(Arrays.asList(3, 1, 2, 4), weights(roots));
        // Moving r3 from 4 to 1 pushes the ones at 1 to 3 down a place: 4, 2, 3, 1.
        contents.updatePosition(roots[3].getId(), 1);
        assertEquals(Arrays.asList(4, 2, 3, 1), weights(roots));
        // Moving r1 from 2 to 0 closes the gap it leaves: r0 and r2 drop to 3 and 2, while r3 at 1
        // is untouched.
        contents.updatePosition(roots[1].getId(), 0);
        assertEquals(Arrays.asList(3, 0, 2, 1), weights(roots));
        // Children shift only among themselves, untouched by the root moves: c2 from 3 to 1 gives
        // 2, 3, 1, and then to 0 gives 1, 2, 0.
        contents.updatePosition(children[2].getId(), 1);
        assertEquals(Arrays.asList(2, 3, 1), weights(children));
        contents.updatePosition(children[2].getId(), 0);
        assertEquals(Arrays.asList(1, 2, 0), weights(children));
    }

    @Test
    public void aContentWithoutPositionIsInsertedAmongItsSiblings() throws Exception {
        Content parent = contents.create(content("contents8", "parent", 1, null));
        Content[] children = new Content[3];
        for (int i = 0; i < children.length; i++) {
            children[i] = content("contents8", "c" + i, 1, parent);
            // c2 starts with weight 0, meaning it has no position yet.
            children[i].setWeight(i < 2 ? i + 1 : 0);
            children[i] = contents.create(children[i]);
        }
        // Placing c2 at 2 moves c1 from 2 to 3 while c0 at 1 stays: 1, 3, 2.
        contents.updatePosition(children[2].getId(), 2);
        assertEquals(Arrays.asList(1, 3, 2), weights(children));
    }

    /**
     * Reads each weight back by id, because updatePosition changes sibling rows that the array's
     * copies don't reflect.
     */
    private List<Integer> weights(Content[] list) {
        Integer[] weights = new Integer[list.length];
        for (int i = 0; i < list.length; i++) {
            weights[i] = contents.getById(list[i].getId()).getWeight();
        }
        return Arrays.asList(weights);
    }

    @Test
    public void queriesByTypeParentAuthorAndGroup() throws Exception {
        User author = Deployment.bean(UserBean.class).create(UserBeanTest.user("contents6", null, "A", null, null, 1));
        Group group = fixtures.group("contents6", "g", null, null);
        // Only the root is type 2 and has the author and group; a, b and c come from child() as
        // type 1, in a chain root, a, b, c.
        Content root = content("contents6", "root", 2, null);
        root.setAuthor(author);
        root.setGroup(group);
        root = contents.create(root);
        Content a = child("contents6", "a", root);
        Content b = child("contents6", "b", a);
        child("contents6", "c", b);

        assertEquals(Long.valueOf(3), contents.countByType("contents6", 1));
        // Titles descending are c, b, a; with 1 and 1 as the last two arguments, the single result
        // is b.
        assertTitles(contents.getByType("contents6", 1, "title", "desc", 1, 1), "b");
        // The depth limit counts levels below root: 1 gives a, 2 gives a and b, and -1 gives all
        // three.
        assertEquals(Long.valueOf(1), contents.countByParent("contents6", root.getId(), null, 1));
        assertEquals(Long.valueOf(3), contents.countByParent("contents6", root.getId(), null, -1));
        assertEquals(Long.valueOf(2), contents.countByParent("contents6", root, null, 2));
        assertTitles(contents.getByParent("contents6", root.getId(), null, -1, "title", "asc", null, null), "a", "b", "c");
        // An id with no content counts zero rather than failing.
        assertEquals(Long.valueOf(0), contents.countByParent("contents6", 999999, null, 1));
        assertEquals(Long.valueOf(1), contents.countByAuthor("contents6", author.getId(), null));
        // Of the four contents, only root has the author and the group.
        assertTitles(contents.getByAuthor("contents6", author, 2), "root");
        assertEquals(Long.valueOf(1), contents.countByGroup("contents6", group.getId(), null));
        assertTitles(contents.getByGroup("contents6", group, null), "root");
        assertEquals(Long.valueOf(4), contents.countAll("contents6"));
    }

    @Test
    public void searchWithWildcardsAnyAllTagsFieldsAndDates() throws Exception {
        // Each row is title, summary and tag. Every content also gets tag "all", field rank equal
        // to its index, content "text i" and creation date 5000 plus its index.
        String[][] rows = {{"apple pie", "sweet", "food"}, {"apple tree", "green", "garden"}, {"pear", "sweet", "food"}};
        for (int i = 0; i < rows.length; i++) {
            Content content = content("contents7", rows[i][0], 1, null);
            content.setSummary(rows[i][1]);
            content.setContent("text " + i);
            content.getTags().add(rows[i][2]);
            content.getTags().add("all");
            content.getFields().add(new Field("rank", String.valueOf(i)));
            content.setCreationDate(5000L + i);
            contents.create(content);
        }
        assertEquals(Long.valueOf(2), contents.countSearch("contents7", SearchParamsBuilder.content().title("apple*").create()));
        // all needs both: only apple pie matches apple* and has summary sweet. any also admits
        // apple tree and pear, so 3.
        assertEquals(Long.valueOf(1), contents.countSearch("contents7", SearchParamsBuilder.content().title("apple*").summary("sweet").all().create()));
        assertEquals(Long.valueOf(3), contents.countSearch("contents7", SearchParamsBuilder.content().title("apple*").summary("sweet").any().create()));
        // The wildcard fo* matches tag food on apple pie and pear.
        assertEquals(Long.valueOf(2), contents.countSearch("contents7", SearchParamsBuilder.content().tag("fo*").create()));
        // Only pear has rank 2, so food, all and rank 2 together match one.
        assertEquals(Long.valueOf(1), contents.countSearch("contents7", SearchParamsBuilder.content().tag("food").tag("all").field("rank", "2").all().create()));
        // *1 matches only "text 1".
        assertEquals(Long.valueOf(1), contents.countSearch("contents7", SearchParamsBuilder.content().content("*1").create()));
        // Dates are 5000 to 5002 and the count is one, so only 5001 falls within: both bounds
        // exclude their own value.
        assertEquals(Long.valueOf(1), contents.countSearch("contents7", SearchParamsBuilder.content().dateFrom(5000L).dateTo(5002L).create()));
        // Titles descending are pear, apple tree, apple pie; skipping one and taking one leaves
        // apple tree.
        assertTitles(contents.search("contents7", SearchParamsBuilder.content().tag("all").sort("title").desc().offset(1).max(1).create()), "apple tree");
    }
}
