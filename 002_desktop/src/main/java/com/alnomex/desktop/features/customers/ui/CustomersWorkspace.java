/*
 * Hosts a stack of customer pages in one panel and shows only the top page, with an optional sales
 * order view laid over the stack. Navigation methods push, pop or replace pages. Each pop
 * redisplays the new top page and calls its returned hook. changed() notifies every stacked page,
 * so pages underneath can react when they are shown again. While an order is open, it takes over
 * the display and the canLeave check, and closing it restores the top page; close() closes the
 * order and every page.
 */
package com.alnomex.desktop.features.customers.ui;

import com.alnomex.desktop.features.customers.application.CustomerOperations;
import com.alnomex.desktop.features.customers.model.CustomerRecord;
import com.alnomex.desktop.features.sales.ui.OrderWorkspaceView;
import com.alnomex.desktop.shared.ui.Theme;

import java.awt.BorderLayout;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.function.Function;

import javax.swing.JPanel;

public final class CustomersWorkspace extends JPanel implements AutoCloseable {
  final CustomerOperations service;
  final Function<Exception, Boolean> expired;
  /**
   * The top of the deque is the page on screen; the bottom is the directory screen pushed by the
   * constructor.
   */
  private final Deque<CustomerPane> pages = new ArrayDeque<>();
  private final OrderWorkspaceView.Factory orders;
  /**
   * Non-null only while an order view is shown; the page stack stays intact underneath it.
   */
  private OrderWorkspaceView order;
  private final Runnable home;

  public CustomersWorkspace(CustomerOperations service, OrderWorkspaceView.Factory orders,
      Function<Exception, Boolean> expired) {
    this(service, orders, expired, null);
  }

  public CustomersWorkspace(CustomerOperations service, OrderWorkspaceView.Factory orders,
      Function<Exception, Boolean> expired, Runnable home) {
    super(new BorderLayout());
    this.service = service;
    this.orders = orders;
    this.expired = expired;
    this.home = home;
    // Opens the groups directory instead when the user has no customer access.
    push(new CustomersScreen(this, !service.context().access().customers()));
  }

  void push(CustomerPane page) {
    pages.push(page);
    display(page);
  }

  boolean current(CustomerPane page) {
    // Returns false while an order covers the stack, so work finishing on a hidden page can check
    // this before acting.
    return order == null && pages.peek() == page;
  }

  boolean nested() { return pages.size() > 1; }

  boolean hasHome() { return home != null; }

  private void display(JPanel page) {
    removeAll();
    Theme.ensureCurrent(page);
    add(page);
    revalidate();
    repaint();
  }

  void back() {
    // A page that refuses to leave blocks both the pop and the home action.
    if (pages.isEmpty() || !pages.peek().canLeave()) return;
    // The root page is never popped; back from it runs home, or does nothing when there is no
    // home.
    if (pages.size() == 1) {
      if (home != null) home.run();
      return;
    }
    pages.pop().close();
    display(pages.peek());
    pages.peek().returned();
  }

  void directory(boolean groups) {
    if (!canLeave()) return;
    while (!pages.isEmpty()) pages.pop().close();
    push(new CustomersScreen(this, groups));
  }

  void switchDirectory(boolean groups) {
    // Replaces only the top page but keeps the nested flag, so the new directory still shows its
    // back button when it sits above other pages.
    var nested = pages.size() > 1;
    if (!pages.isEmpty()) pages.pop().close();
    push(new CustomersScreen(this, groups, nested));
  }

  void customer(String id) {
    if (service.context().access().customers()) push(new CustomerDetailsScreen(this, id));
  }

  void group(String id) {
    if (service.context().access().customerGroups()) push(new CustomerGroupDetailsScreen(this, id));
  }

  void edit(CustomerRecord customer) { push(new CustomerForm(this, customer)); }

  void changed() { pages.forEach(CustomerPane::changed); }

  void changedBack() {
    changed();
    back();
  }

  void savedCustomer(CustomerRecord customer) {
    changed();
    pages.pop().close();
    // Drops the details screen the form was opened from, so the new details screen replaces it
    // instead of stacking a second copy.
    if (!pages.isEmpty() && pages.peek() instanceof CustomerDetailsScreen) pages.pop().close();
    push(new CustomerDetailsScreen(this, customer));
  }

  void customerDeleted() { changedBack(); }

  void openOrder(String id) {
    if (!service.context().access().salesHistory()) return;
    // The callback reads the field when it runs, and by then the field holds this order view.
    order = orders.open(id, () -> {
      order.close();
      order = null;
      changed();
      display(pages.peek());
      pages.peek().returned();
    });
    display(order.component());
  }

  public void printersChanged() {
    if (order != null) order.printersChanged();
  }

  public boolean canLeave() {
    return order != null ? order.canLeave()
        : pages.isEmpty() || pages.peek().canLeave();
  }

  @Override
  public void close() {
    if (order != null) order.close();
    while (!pages.isEmpty()) pages.pop().close();
    removeAll();
  }
}
