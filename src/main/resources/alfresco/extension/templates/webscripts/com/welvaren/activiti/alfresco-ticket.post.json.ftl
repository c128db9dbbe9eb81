{
  "ticket": "${ticket?json_string}"
}
