/*
 * Helpers for TableView: a mouse filter that blocks drags, and a context menu opened by clicking
 * one chosen column header, which also gets a menu icon. A click is matched by finding that
 * column's header node inside the table skin. The header row comes from the skin's accessibility
 * HEADER attribute, its first nested header is taken as the root, and the header tree is searched
 * depth first. createContextMenu builds menus with add, modify and remove entries for whichever
 * handlers are given.
 */
package it.renvalor.transferclient.gui.utils;

import java.lang.reflect.InvocationTargetException;

import javafx.collections.transformation.FilteredList;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Bounds;
import javafx.geometry.Side;
import javafx.scene.AccessibleAttribute;
import javafx.scene.Node;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.skin.NestedTableColumnHeader;
import javafx.scene.control.skin.TableColumnHeader;
import javafx.scene.control.skin.TableHeaderRow;
import javafx.scene.control.skin.TableViewSkin;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseEvent;

public class TableUtils {

    /**
     * The filter consumes every drag event on the table before any child sees it. This blocks
     * header reordering, and any other drag handling inside the table as well.
     */
    public static void disableColumnDrag(TableView<?> table) {
        // Disable the Column header drag
        table.addEventFilter(MouseEvent.MOUSE_DRAGGED, event -> {
            event.consume();
        });
    }

    public static void addContextMenu(TableView<?> table, TableColumn<?, ?> menuHeaderColumn, ContextMenu contextMenu) {
        ImageView menuIcon = new ImageView(TableUtils.class.getResource("/resources/images/menu.png").toString());
        menuIcon.setFitHeight(15);
        menuIcon.setFitWidth(15);
        menuHeaderColumn.setGraphic(menuIcon);

        // As an event filter, it runs before the header's own handlers, so a click on the menu
        // column is consumed and never reaches them.
        table.addEventFilter(MouseEvent.MOUSE_CLICKED, event -> {

            // The header node is looked up on every click, because the skin may not exist yet when
            // the menu is added. The lookup gives null until the skin is a TableViewSkin.
            Node colNode = impl_styleableGetNode(table, menuHeaderColumn);
            if (colNode == null) {
                return;
            }
            // Event coordinates in the scene are compared with the header's bounds in the scene.
            Bounds headerBound = colNode.localToScene(colNode.getBoundsInLocal());
            // For a header spanning scene x 100 to 180 and y 0 to 25, a click at (150, 10) opens
            // the menu. A click at (150, 40), in the rows, passes through.
            if (headerBound.contains(event.getSceneX(), event.getSceneY())) {
                event.consume();
                openTableMenu(event, contextMenu);
            }
        });
    }

    /**
     * Show the context menu next to the clicked menu image.
     */
    private static void openTableMenu(MouseEvent event, ContextMenu contextMenu) {
        // The target is the node actually clicked, such as the icon or the header label. The menu
        // is placed on its left side, offset by 10 pixels in each direction.
        contextMenu.show((Node) event.getTarget(), Side.LEFT, 10, 10);
    }

    /**
     * Compute the column header node for the given TableView and TableColumn, It returns the node
     * for the given table column with the given table container!
     *
     * @param table            The table view container.
     * @param menuHeaderColumn The table column header.
     * @return The node.
     */
    private static Node impl_styleableGetNode(TableView<?> table, TableColumn<?, ?> menuHeaderColumn) {
        if (!(table.getSkin() instanceof TableViewSkin)) {
            return null;
        }

        TableViewSkin<?> skin = (TableViewSkin<?>) table.getSkin();
        try {
            TableHeaderRow tableHeader = getTableHeaderRow(skin);
            NestedTableColumnHeader rootHeader = getRootHeader(tableHeader);

            return scan(rootHeader, menuHeaderColumn);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Retrieve the first header child.
     *
     * @param tableHeader The header row.
     * @return The header.
     */
    @SuppressWarnings("restriction")
    private static NestedTableColumnHeader getRootHeader(TableHeaderRow tableHeader) throws IllegalAccessException,
            IllegalArgumentException, InvocationTargetException, NoSuchMethodException,
            SecurityException {
        FilteredList<Node> list = tableHeader.getChildrenUnmodifiable()
                .filtered(node -> node instanceof NestedTableColumnHeader);
        // This returns null when the row has no nested header yet. The scan that follows then
        // fails, and the caller catches that failure.
        if (list.isEmpty()) {
            return null;
        }
        return (NestedTableColumnHeader) list.get(0);
    }

    /**
     * Return the table header row.
     *
     * @param skin Table skin.
     * @return The header.
     */
    @SuppressWarnings("restriction")
    private static TableHeaderRow getTableHeaderRow(TableViewSkin<?> skin) throws IllegalAccessException,
            IllegalArgumentException, InvocationTargetException, NoSuchMethodException,
            SecurityException {

        // This relies on the skin answering the HEADER attribute with a TableHeaderRow. Any other
        // answer raises a ClassCastException, which the caller catches.
        return (TableHeaderRow) skin.queryAccessibleAttribute(AccessibleAttribute.HEADER);
    }

    /**
     * Scan the container to retrieve the node.
     *
     * @param header           The container.
     * @param menuHeaderColumn The column header.
     * @return The header.
     */
    @SuppressWarnings("restriction")
    private static TableColumnHeader scan(TableColumnHeader header, TableColumn<?, ?> menuHeaderColumn) {
        // The header itself is checked before its children, and the first match in column order
        // wins. A nested column is therefore found beneath its group header.
        if (menuHeaderColumn.equals(header.getTableColumn())) {
            return header;
        }

        if (header instanceof NestedTableColumnHeader) {
            NestedTableColumnHeader parent = (NestedTableColumnHeader) header;
            for (int i = 0; i < parent.getColumnHeaders().size(); i++) {
                TableColumnHeader result = scan(parent.getColumnHeaders().get(i), menuHeaderColumn);
                if (result != null) {
                    return result;
                }
            }
        }
        return null;
    }

    public static ContextMenu createContextMenu(EventHandler<ActionEvent> addAction,
                                                EventHandler<ActionEvent> modifyAction, EventHandler<ActionEvent> removeAction) {
        ContextMenu contextMenu = new ContextMenu();
        // Entries are added in the fixed order add, modify, remove, and any null handler is
        // skipped. Passing three nulls gives an empty menu.
        if (addAction != null) {
            addItem(contextMenu, "Aggiungi", "/resources/images/plus_math.png", addAction);
        }

        if (modifyAction != null) {
            addItem(contextMenu, "Modifica", "/resources/images/edit.png", modifyAction);
        }

        if (removeAction != null) {
            addItem(contextMenu, "Rimuovi", "/resources/images/delete.png", removeAction);
        }

        return contextMenu;
    }

    private static void addItem(ContextMenu contextMenu, String text, String resource, EventHandler<ActionEvent> action) {
        MenuItem item = new MenuItem(text);
        ImageView icon = new ImageView(TableUtils.class.getResource(resource).toString());
        icon.setFitHeight(20);
        icon.setFitWidth(20);
        item.setGraphic(icon);
        item.setOnAction(action);
        contextMenu.getItems().add(item);
    }
}
