package net.mitazo.butterflies.india.fragments;

/**
 * Base for list screens whose content follows the settings (search field, match mode, view type).
 * loadItems reads the settings, so NavigationActivity re-applies them after Settings returns
 * (request code 101) by reloading the list with applyFilter("").
 */
public abstract class SettingsAwareListFragment<T> extends BaseListFragment<T> {
}
