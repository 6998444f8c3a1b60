{
  "StartDate": "${StartDate}",
  "EndDate": "${EndDate}"
}
