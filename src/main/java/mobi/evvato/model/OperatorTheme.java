package mobi.evvato.model;

/** A topic a company's operators answer on; only carried in GetThemeResponse's list. */
public class OperatorTheme {
}
